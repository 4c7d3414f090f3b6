#!/usr/bin/env python3
"""The resource build, run by Maven (exec-maven-plugin) in generate-sources.

Puts each AAR's classes into target/classes, compiles every AAR's res and src/main/res with
Debian's aapt2, links them with src/main/AndroidManifest.xml into target/resources.ap_ (the APK
Robolectric reads) and generates the libraries' R classes. The app's ids are pinned from the
first commit's R.java (--stable-ids), which stays the app's R: the generated copy is checked
against it and dropped. Last, com/android/tools/test_config.properties tells Robolectric where
all of it is."""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.abspath(sys.argv[1])
MAIN = os.path.join(ROOT, "src", "main")
APP_R = os.path.join(MAIN, "java", "se", "fennotra", "app", "R.java")
AARS, WORK, CLASSES = os.path.join(OUT, "aar"), os.path.join(OUT, "aapt"), os.path.join(OUT, "classes")
GEN = os.path.join(OUT, "generated-sources", "r")


def run(*cmd):
    res = subprocess.run(cmd, capture_output=True, text=True)
    if res.returncode:
        sys.exit("aapt2 failed: %s\n%s%s" % (" ".join(cmd[:3]), res.stdout, res.stderr))


def unpack(aar):
    """Extracts one AAR once; returns (its folder, its package)."""
    name = os.path.basename(aar)[:-4]
    home = os.path.join(WORK, name)
    if not os.path.exists(os.path.join(home, ".done")):
        shutil.rmtree(home, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(home)
        libs = os.path.join(home, "libs")
        jars = [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
        for jar in [os.path.join(home, "classes.jar")] + jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(CLASSES, [n for n in z.namelist() if not n.startswith("META-INF/")])
        unmacro(os.path.join(home, "res"))
        open(os.path.join(home, ".done"), "w").close()
    manifest = open(os.path.join(home, "AndroidManifest.xml"), encoding="utf-8").read()
    return home, re.search(r'package="([^"]+)"', manifest).group(1)


def unmacro(res):
    """This aapt2 knows no <macro>: each @macro/NAME is replaced by the macro's text."""
    values = os.path.join(res, "values", "values.xml")
    if not os.path.exists(values):
        return
    text = open(values, encoding="utf-8").read()
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    if not macros:
        return
    for folder, _, files in os.walk(res):
        for f in files:
            path = os.path.join(folder, f)
            if not f.endswith(".xml"):
                continue
            body = open(path, encoding="utf-8").read()
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", body)
            new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], new)
            if new != body:
                open(path, "w", encoding="utf-8").write(new)


def compiled(res, name):
    """aapt2 compile of one res folder into a flat zip, redone only when the folder is newer."""
    flat = os.path.join(WORK, name + ".flat.zip")
    newest = max((os.path.getmtime(os.path.join(d, f)) for d, _, fs in os.walk(res) for f in fs), default=0)
    if not os.path.exists(flat) or os.path.getmtime(flat) < max(newest, os.path.getmtime(res)):
        run("aapt2", "compile", "--dir", res, "-o", flat)
    return flat


def r_ids(path):
    """An R.java's entries: (type, field name) to id."""
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m and m.group(1) != "R":
            kind = m.group(1)
        m = re.search(r"int (\w+) ?= ?(0x[0-9a-f]+);", line)
        if m:
            ids[(kind, m.group(1))] = m.group(2)
    return ids


def main():
    os.makedirs(WORK, exist_ok=True)
    libraries = [unpack(os.path.join(AARS, a)) for a in sorted(os.listdir(AARS)) if a.endswith(".aar")]
    flats = [compiled(os.path.join(h, "res"), os.path.basename(h)) for h, _ in libraries
             if os.path.isdir(os.path.join(h, "res")) and os.listdir(os.path.join(h, "res"))]
    res = os.path.join(MAIN, "res")
    if os.path.isdir(res):
        flats.append(compiled(res, "app"))
    ids = r_ids(APP_R)
    stable = os.path.join(WORK, "stable-ids.txt")
    with open(stable, "w") as f:
        for (kind, name), value in ids.items():
            # Style names take dots: R.style.Theme_Fennotra is style/Theme.Fennotra.
            f.write("se.fennotra.app:%s/%s = %s\n" % (kind, name.replace("_", ".") if kind == "style" else name, value))
    shutil.rmtree(GEN, ignore_errors=True)
    packages = sorted({p for _, p in libraries} - {"se.fennotra.app"})
    apk = os.path.join(OUT, "resources.ap_")
    cmd = ["aapt2", "link", "-o", apk, "-I", os.path.join(OUT, "android-14.jar"),
           "--manifest", os.path.join(MAIN, "AndroidManifest.xml"), "--auto-add-overlay",
           # This aapt2 predates <queries> and newer manifest tags: they are kept, with a warning.
           "--warn-manifest-validation",
           "--stable-ids", stable, "--java", GEN, "--extra-packages", ":".join(packages)]
    for flat in flats:
        cmd += ["-R", flat]
    # Robolectric's binary resource mode reads the assets from the APK too.
    if os.path.isdir(os.path.join(MAIN, "assets")):
        cmd += ["-A", os.path.join(MAIN, "assets")]
    run(*cmd)
    # The generated app R must agree with R.java, which stays the app's R.
    generated = os.path.join(GEN, "se", "fennotra", "app", "R.java")
    if os.path.isdir(res):
        got = r_ids(generated)
        wrong = ["%s.%s %s != %s" % (kind, name, got.get((kind, name)), value)
                 for (kind, name), value in ids.items() if got.get((kind, name)) != value]
        if wrong:
            sys.exit("resources differ from R.java:\n  " + "\n  ".join(wrong))
    if os.path.exists(generated):
        os.remove(generated)
    config = os.path.join(OUT, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(MAIN, "AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % os.path.join(MAIN, "assets"))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=se.fennotra.app\n")


main()
