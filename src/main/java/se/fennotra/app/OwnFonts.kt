package se.fennotra.app

import android.content.Context
import android.util.Base64
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Slukas egna teckensnitt — filerna en användare la till medvetet.
 *
 * Filerna ligger i noBackupFilesDir och servas till webviewen via [serve].
 *
 * Klienten matar in dem i delar ('begin' → 'append' → 'finish'). Osäkert → ingenting:
 * filtypen kontrolleras, storleken måste stämma mot det klienten uppgav, och utkast
 * utan avslut städas vid nästa lista.
 *
 * Stil-egenskaperna (vikt/lutning/stretch) bor i katalogfilerna och lämnas till
 * klienten av [list].
 */
object OwnFonts {
    /** Minsta storlek för en godkänd fontfil. */
    private const val MIN_FONT_BYTES = 1024L

    /** Största storlek för en fontfil. */
    private const val MAX_FONT_BYTES = 64L * 1024 * 1024

    /** Längsta tillåtna teckensnittsnamn. */
    private const val MAX_NAME_CHARS = 100

    /** Längsta base64-text i ett 'append'. */
    private const val MAX_APPEND_CHARS = 1 shl 20

    /** Så länge ett utkast får ligga kvar utan att avslutas. */
    private const val ADDING_KEEP_MS = 60 * 60 * 1000L

    /**
     * Ids hold only lowercase letters and digits after 'f', so they cannot carry a path separator
     * into the file names below.
     */
    private val ID = Regex("^f[a-z0-9]{6,40}$")
    private val adding = ConcurrentHashMap<String, JSONObject>()
    private val STRETCHES = setOf(
        "50%", "62.5%", "75%", "87.5%", "100%", "112.5%", "125%", "150%", "200%",
    )

    private fun dir(context: Context) = File(context.noBackupFilesDir, "own-fonts")
    private fun fontFile(context: Context, id: String) = File(dir(context), "$id.font")
    private fun metaFile(context: Context, id: String) = File(dir(context), "$id.json")
    private fun partFile(context: Context, id: String) = File(dir(context), "$id.part")
    private fun validId(id: String?) = if (id != null && ID.matches(id)) id else null

    /** Tar bort kontrolltecken och citattecken, slår ihop blanksteg och kortar namnet. */
    private fun cleanName(name: String): String =
        name.replace(Regex("[\\p{Cc}\"'`]"), "").replace(Regex("\\s+"), " ")
            .trim().take(MAX_NAME_CHARS).trim()

    /** Formatet avgörs av filens fyra första byte; null om det inte är en font. */
    private fun typeOf(file: File): String? {
        val head = ByteArray(4)
        // A file shorter than four bytes, or one that cannot be read, gives n != 4 and no type.
        val n = runCatching { FileInputStream(file).use { it.read(head) } }.getOrDefault(-1)
        if (n != 4) return null
        // ISO-8859-1 maps each byte to one char, so the four bytes compare exactly against the
        // signatures.
        return when (String(head, Charsets.ISO_8859_1)) {
            "\u0000\u0001\u0000\u0000", "true" -> "font/ttf"
            "OTTO" -> "font/otf"
            "ttcf" -> "font/collection"
            "wOFF" -> "font/woff"
            "wOF2" -> "font/woff2"
            else -> null
        }
    }

    /** De fullständiga posterna för tillagda teckensnitt (äldsta först). En katalogpost
     *  utan sin fil räknas aldrig. */
    private fun metas(context: Context): List<JSONObject> = (dir(context)
        .listFiles { f -> f.name.endsWith(".json") }.orEmpty()
        .mapNotNull { runCatching { JSONObject(it.readText()) }.getOrNull() }
        .filter { validId(it.optString("id")) != null &&
            fontFile(context, it.optString("id")).isFile }
        .sortedBy { it.optLong("at") })

    /** Tillagda teckensnitt (äldsta först) med id, familj och stil. Rensar gamla utkast
     *  och delfiler som inget utkast längre hör till. */
    fun list(context: Context): String {
        val now = System.currentTimeMillis()
        // Stale drafts are pruned first so their part files are deleted in the same pass. Drafts
        // live only in memory, so after a restart every part file is orphaned and removed here.
        adding.entries.removeIf { now - it.value.optLong("began") > ADDING_KEEP_MS }
        dir(context).listFiles { f ->
            f.name.endsWith(".part") &&
                f.name.removeSuffix(".part") !in adding.keys
        }.orEmpty().forEach { it.delete() }
        return JSONArray().also { arr -> metas(context).forEach { f ->
            arr.put(JSONObject().put("id", f.optString("id"))
                .put("family", f.optString("family"))
                .put("weight", f.optInt("weight", 400))
                .put("style", f.optString("style", "normal"))
                .put("stretch", f.optString("stretch", "100%")))
        } }.toString()
    }

    /** Öppnar ett uppladdningsutkast och returnerar dess id; '' om specen inte går att
     *  läsa eller namnet blir tomt. */
    fun begin(context: Context, json: String?): String {
        val o = runCatching { JSONObject(json ?: "") }.getOrNull() ?: return ""
        val family = cleanName(o.optString("family"))
        val file = o.optString("file").trim().take(200)
        val weight = o.optInt("weight", 400).takeIf { it in 1..1000 } ?: 400
        val style = if (o.optString("style") == "italic") "italic" else "normal"
        val stretch = o.optString("stretch").takeIf { it in STRETCHES } ?: "100%"
        if (family.isEmpty()) return ""
        // id: tidsstämpel och slumpdel i bas 36
        val ts = System.currentTimeMillis().toString(36)
        // 36^5 = 60,466,176 values fit in at most five base-36 digits, and padding keeps the
        // random part exactly five characters.
        val rand = (Math.random() * 36 * 36 * 36 * 36 * 36).toLong().toString(36)
            .padStart(5, '0')
        val id = "f$ts$rand"
        dir(context).mkdirs()
        // A new id starts from an empty part file, since append always opens it in append mode.
        partFile(context, id).delete()
        adding[id] = JSONObject()
            .put("id", id).put("family", family).put("file", file)
            .put("weight", weight).put("style", style).put("stretch", stretch)
            .put("began", System.currentTimeMillis())
        return id
    }

    /** Lägger en bit av nyttolasten till utkastet. false = för stor/okänt/trasig. */
    fun append(context: Context, id: String?, base64: String?): Boolean {
        val fid = validId(id) ?: return false
        // Length is capped before decoding, so 1,048,576 base64 characters decode to at most
        // 786,432 bytes.
        if (!adding.containsKey(fid) || base64 == null || base64.length > MAX_APPEND_CHARS) return false
        val bytes = runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull() ?: return false
        val part = partFile(context, fid)
        // This is checked before writing, so the part file never grows past 64 MiB. length() is 0
        // while the file does not exist yet.
        if (part.length() + bytes.size > MAX_FONT_BYTES) return false
        return runCatching {
            FileOutputStream(part, true).use { it.write(bytes) }
        }.isSuccess
    }

    /** Avslutar utkastet: storleken måste stämma mot det klienten uppgav, och filen
     *  kontrolleras mot sin signatur. Godkända sparas med sin katalogpost. */
    fun finish(context: Context, id: String?, bytes: Long): String {
        val fid = validId(id)
        val spec = if (fid != null) adding[fid] else null
        if (fid == null || spec == null) return error("not being added")
        val part = partFile(context, fid)
        val length = part.length()
        // The rename comes last, so only a file of the declared size that carries a font signature
        // is ever moved into place.
        val reason = when {
            length != bytes -> "the file arrived as $length bytes, not $bytes"
            length < MIN_FONT_BYTES -> "the file arrived as $length bytes, not $bytes"
            length > MAX_FONT_BYTES -> "the file arrived as $length bytes, not $bytes"
            typeOf(part) == null -> "not a font file"
            !part.renameTo(fontFile(context, fid)) -> "the file could not be kept"
            else -> null
        }
        // The draft is dropped whether or not the file passed, so a failed finish cannot be
        // retried; the client has to begin again.
        adding.remove(fid)
        if (reason != null) {
            part.delete()
            return error(reason)
        }
        // "began" only matters for drafts, while "at" sets the oldest-first order of list().
        spec.remove("began")
        spec.put("bytes", length).put("at", System.currentTimeMillis())
        return runCatching {
            // The catalog entry is written before metas() runs, since metas() skips entries
            // lacking either file. Older fonts match on family ignoring case and on exact weight,
            // style and stretch.
            metaFile(context, fid).writeText(spec.toString())
            // Ersätter tidigare teckensnitt med samma familj och stil.
            val family = spec.optString("family")
            metas(context)
                .filter { it.optString("id") != fid &&
                    it.optString("family").equals(family, true) &&
                    it.optInt("weight", 400) == spec.optInt("weight") &&
                    it.optString("style", "normal") == spec.optString("style") &&
                    it.optString("stretch", "100%") == spec.optString("stretch") }
                .forEach { remove(context, it.optString("id")) }
            JSONObject().put("ok", true).put("font", spec).toString()
        }.getOrElse {
            // A catalog entry left behind without its font file is never listed by metas().
            fontFile(context, fid).delete()
            error("the file could not be kept")
        }
    }

    /** Tar bort teckensnittet och ett eventuellt utkast. true om fontfilen inte längre finns. */
    fun remove(context: Context, id: String?): Boolean {
        val fid = validId(id) ?: return false
        adding.remove(fid)
        partFile(context, fid).delete()
        metaFile(context, fid).delete()
        // This is also true when the font file was already gone.
        return fontFile(context, fid).delete() || !fontFile(context, fid).exists()
    }

    private fun error(message: String) = JSONObject()
        .put("ok", false).put("error", message).toString()

    /** Servar en sparad font; typen tas från filsignaturen, aldrig från klienten.
     *  404 om id:t är ogiltigt eller filen saknas. */
    fun serve(context: Context, id: String): WebResourceResponse {
        // Fonts requested through CSS use CORS, so every response carries this header, 404s
        // included.
        val cors = mapOf("Access-Control-Allow-Origin" to "*")
        val fid = validId(id) ?: return WebResourceResponse(
            "text/plain", "utf-8", 404, "Not Found", cors, null)
        val file = fontFile(context, fid)
        val mime = if (file.isFile) typeOf(file) else null
        val stream = if (mime != null) runCatching { FileInputStream(file) }.getOrNull() else null
        return if (stream == null) WebResourceResponse(
            "text/plain", "utf-8", 404, "Not Found", cors, null)
        else WebResourceResponse(mime, null, 200, "OK", cors + mapOf(
            "Cache-Control" to "max-age=31536000, immutable",
            "Content-Length" to file.length().toString()), stream)
    }
}
