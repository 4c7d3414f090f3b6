// Stands in for the file hosts: the clip library (downloads.example, Clips.kt), the dictionary
// packs (data.dictpacks.example, Packs.kt), the translation-model mirror (data.mirror.example,
// MtModels.kt), the what's-new feed (app.example, WhatsNew.kt) and the OCR model hosts
// (huggingface.co, raw.githubusercontent.com, Ocr.kt). It serves [dir]/<host>/<path> as it lies;
// [fill] lays small files there: packs.json with a gzipped pack, tts.json with clip shards, a feed.
package se.fennotra.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

object FileHosts {
    private val HOSTS = listOf("downloads.example", "data.dictpacks.example", "data.mirror.example",
        "app.example", "huggingface.co", "raw.githubusercontent.com")

    @Volatile var dir: File = File(System.getProperty("stubs.files") ?: System.getProperty("java.io.tmpdir") + "/fennotra-stub-files")

    fun start(into: File = dir) {
        dir = into
        Loopback.serve(HOSTS) { serve(it) }
    }

    private fun serve(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").substringBefore(':').lowercase()
        val root = File(dir, host).canonicalFile
        val file = File(root, ex.requestURI.path).canonicalFile
        if (ex.requestMethod !in setOf("GET", "HEAD") || !file.path.startsWith(root.path + File.separator) || !file.isFile) {
            return Loopback.reply(ex, 404, "text/plain", "not found".toByteArray())
        }
        val type = when (file.extension) { "json" -> "application/json"; "gz" -> "application/gzip"; else -> "application/octet-stream" }
        Loopback.reply(ex, 200, type, file.readBytes())
    }

    /** Writes [bytes] at https://[host][path]. */
    fun put(host: String, path: String, bytes: ByteArray): File =
        File(dir, host + path).apply { parentFile.mkdirs(); writeBytes(bytes) }

    /**
     * Small files for each host: a clip build for [clipLang] in two shards, a pack of [rows]
     * (headword, reading, gloss) for [packLang] glossed into [into], and a feed listing [version].
     */
    fun fill(
        clipLang: String = "sv",
        packLang: String = "ja",
        into: String = "sv",
        rows: List<Triple<String, String, String>> = listOf(Triple("猫", "ねこ", "katt"), Triple("犬", "いぬ", "hund")),
        version: String = "1.0",
    ) {
        val shards = (0 until 2).map { i -> "clips $i of $clipLang\n".repeat(8 + i).toByteArray() }
        shards.forEachIndexed { i, bytes -> put("downloads.example", "/v1/$clipLang/tts/b1/$i.bin", bytes) }
        put("downloads.example", "/v1/tts.json", JSONObject().put(clipLang, JSONObject().put("built", "b1")
            .put("shards", shards.size).put("clips", shards.size * 8).put("bytes", shards.sumOf { it.size }).put("format", "audio/ogg"))
            .toString().toByteArray())

        val tsv = rows.joinToString("") { (t, s, r) -> "$t\t$s\t$r\n" }.toByteArray()
        val pack = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(tsv) } }.toByteArray()
        put("data.dictpacks.example", "/v1/$packLang/p1/dict.$into.tsv.gz", pack)
        put("data.dictpacks.example", "/v1/packs.json", JSONObject().put(packLang, JSONObject().put(into, JSONObject()
            .put("built", "p1").put("bytes", pack.size).put("entries", rows.size))).toString().toByteArray())

        put("app.example", "/whats-new.json", JSONObject().put("releases", JSONArray()
            .put(JSONObject().put("version", version))).toString().toByteArray())
    }
}
