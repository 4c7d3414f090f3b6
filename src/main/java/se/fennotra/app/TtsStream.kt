package se.fennotra.app

import java.io.ByteArrayOutputStream

/**
 * State of one in-flight audio answer: bytes gather in [pending],
 * a failure note lands in [error].
 */
internal class TtsStream {
    /**
     * Gathers bytes of the answer.
     */
    val pending: ByteArrayOutputStream = ByteArrayOutputStream()

    /**
     * Volatile so a change made on one thread is seen on another.
     */
    @Volatile var stopped = false

    @Volatile var done = false

    @Volatile var error: String? = null

    @Volatile var status = 0

    @Volatile var contentType = ""

    /** Served from the local cache. */
    @Volatile var cached = false
}
