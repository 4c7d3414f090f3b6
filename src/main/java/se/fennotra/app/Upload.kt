package se.fennotra.app

import java.io.File
import java.net.HttpURLConnection

/** One in-flight upload: the file on disk, where it is going, the form fields with it, and the connection so it can be stopped. */
class Upload(
    val url: String,
    val file: File,
    val headers: Map<String, String>,
    val fields: List<Pair<String, String>>,
    val fileName: String,
    val fileType: String,
) {
    /**
     * When this upload was created, in wall-clock milliseconds.
     */
    val opened: Long = System.currentTimeMillis()
    /**
     * Set by the sending thread and read by whoever stops it, hence volatile.
     */
    @Volatile var conn: HttpURLConnection? = null
    var size = 0L
    @Volatile var sending = false
    @Volatile var stopped = false
}
