package se.fennotra.app.sync

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import se.fennotra.app.Languages
import se.fennotra.app.NativeStore
import se.fennotra.app.FennotraService

/**
 * A small HTTP server on the local network that paired computers use to pull
 * and push the store, hold long-polls for changes, and move book files.
 */
class SyncServer(private val context: Context, private val port: Int = DEFAULT_PORT) {

    // Parsing, disk I/O and answering happen here, never on the serve loop. Stop shuts it down,
    // so start makes it anew.
    private var workers: ExecutorService = newWorkers()

    private fun newWorkers(): ExecutorService = Executors.newFixedThreadPool(4)

    // One daemon thread per held wait. There are never more than [MAX_WAITS] of them.
    private var waits: ExecutorService = newWaits()

    private fun newWaits(): ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "fennotra-wait").apply { isDaemon = true }
    }

    // One held wait per computer.
    private val waiting = HashMap<String, Wait>()

    // Wrong-key attempts per remote address, kept in memory only.
    private val wrong = HashMap<String, ArrayDeque<Long>>()
    /**
     * This map is guarded by the `wrong` lock together with `wrong` itself.
     */
    private val slowed = HashMap<String, Long>() // address -> earliest retry, elapsedRealtime

    /**
     * One held request.
     *
     * [replaced] is set when a newer `/wait` from the same computer or the
     * forget route takes its place, which ends the wait early.
     */
    class Wait {
        // This is written by request threads and read by the wait thread, hence volatile.
        @Volatile var replaced = false

        // Set by the forget route: the held request still closes, but does not
        // [touch] or count as answered for the computer that was just forgotten.
        @Volatile var forgotten = false
    }

    @Volatile private var running = false
    private var socket: ServerSocket? = null

    fun start() {
        if (running) return
        running = true
        if (workers.isShutdown) { workers = newWorkers(); waits = newWaits() }
        Thread(::serve, "fennotra-sync").apply { isDaemon = true }.start()
    }

    fun stop() {
        running = false
        // Closing the socket unblocks accept, so the serve loop ends.
        try { socket?.close() } catch (e: Throwable) {}
        workers.shutdownNow()
        // Held waits park inside [NativeStore.awaitChange]; wake them so they see
        // that the server is no longer running.
        NativeStore.of(context).wakeWaits()
        // After shutdown, new holds are rejected and answered inline by the worker.
        waits.shutdown()
    }

    private fun serve() {
        // A failed prune must not keep the server from starting.
        try { BookFiles.prune(context) } catch (e: Throwable) {}
        try {
            socket = ServerSocket(port).apply { reuseAddress = true }
            Log.i("fennotra", "sync server listening on $port")
            while (running) {
                val listener = socket ?: break
                val client = listener.accept() ?: break
                workers.execute { handleSafely(client) }
            }
        } catch (e: IOException) {
            // A close caused by stop throws here too. It is logged only when the server was still
            // meant to be running.
            if (running) Log.e("fennotra", "sync server stopped", e)
        } finally {
            try { socket?.close() } catch (e: Throwable) {}
            // Clearing the flag lets start be called again after the loop ends.
            running = false
        }
    }

    private fun handleSafely(client: Socket) {
        // Ownership moves to a [waits] thread only when a wait is actually
        // parked. Every other path closes the socket here.
        val handoff = Handoff()
        try {
            // Reading the request gives up after 20 s of silence.
            client.soTimeout = TimeUnit.SECONDS.toMillis(20).toInt()
            handle(client, handoff)
        } catch (e: Throwable) {
            Log.w("fennotra", "sync request failed", e)
        } finally {
            if (!handoff.taken) try { client.close() } catch (e: Throwable) {}
        }
    }

    /** Ownership of the client socket moving from the worker to a wait thread. */
    private class Handoff { var taken = false }

    private fun handle(client: Socket, handoff: Handoff) {
        val input = BufferedInputStream(client.getInputStream())
        val output = client.getOutputStream()

        // A connection that closes before sending anything is dropped without an answer.
        val requestLine = readLine(input) ?: return
        val parts = requestLine.split(" ")
        if (parts.size < 2) { respond(output, 400, JSONObject().put("error", "bad request")); return }
        val method = parts[0]
        val target = parts[1]

        val headers = HashMap<String, String>()
        var length = -1L
        var invalidLength = false
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            // Lines with no colon, or with an empty name, are ignored.
            if (colon <= 0) continue
            val key = line.substring(0, colon).trim().lowercase()
            val value = line.substring(colon + 1).trim()
            headers[key] = value
            // A negative or unparseable Content-Length rejects the request.
            if (key == "content-length") length = value.toLongOrNull()?.takeIf { it >= 0 } ?: run { invalidLength = true; -1L }
        }
        if (invalidLength) {
            respond(output, 400, JSONObject().put("error", "bad content-length"))
            return
        }

        // CORS preflight is answered before authentication because browsers send it without custom
        // headers.
        if (method == "OPTIONS") { respond(output, 204, null); return }

        val address = client.inetAddress?.hostAddress ?: "?"
        // Slowed addresses are turned away before the key is compared, so guesses made during the
        // penalty window are never tested.
        if (slowedDown(address)) { respond(output, 429, JSONObject().put("error", "slow down")); return }

        // Wrong keys count against the connection's address.
        val generation = Snapshot.codeGeneration
        if (headers["x-pharos-key"] != Snapshot.pairingKey(context)) {
            wrongCode(address)
            // The check runs again after this attempt is recorded, so the attempt that crosses the
            // limit already gets 429 rather than 401.
            if (slowedDown(address)) { respond(output, 429, JSONObject().put("error", "slow down")); return }
            refused(headers)
            respond(output, 401, JSONObject().put("error", "unauthorised"))
            return
        }

        val path = target.substringBefore('?')
        val query = query(target.substringAfter('?', ""))

        // Only authenticated traffic may name a computer.
        // DELETE is the one authenticated request that must not mint a fresh
        // last-seen row as its side effect.
        if (path != "/computer" || method != "DELETE") {
            seen(headers)
            deviceOf(headers)?.let { touch(it) }
        }

        val peerLang = query["lang"] ?: Languages.active(context).id

        when {
            // Proves the port answers and names it.
            path == "/ping" -> respond(
                output,
                200,
                JSONObject()
                    .put("product", "Fennotra")
                    .put("protocol", Snapshot.PROTOCOL)
                    .put("device", Snapshot.deviceId(context))
                    .put("name", deviceName(context))
                    .put("version", NativeStore.of(context).changes)
                    .put("patches", Snapshot.PATCHES)
                    .put("paired", paired(context))
                    .put("live", liveCount()),
            )

            path == "/wait" && method == "GET" -> {
                // Without a device header, the remote address becomes the wait key. All such
                // requests from one address then share and replace a single wait.
                val device = headers["x-fennotra-device"]?.takeIf { it.isNotBlank() } ?: address
                val since = query["since"]?.toLongOrNull() ?: Long.MIN_VALUE
                // The timeout is clamped to 1–25 s. For example, timeout=60000 holds for 25000 ms,
                // timeout=10 holds for 1000 ms, and a missing value holds for 20000 ms.
                val timeout = (query["timeout"]?.toLongOrNull() ?: WAIT_DEFAULT_MS).coerceIn(WAIT_MIN_MS, WAIT_MAX_MS)
                hold(output, handoff, generation, device, since, timeout)
            }

            // Read version and answer under one [NativeStore] lock.
            path == "/snapshot" && method == "GET" -> {
                val (_, body, version) = NativeStore.of(context).counted { Snapshot.of(context, peerLang, Snapshot.deviceId(context)) }
                seen(headers, sync = true)
                respond(output, 200, body.put("version", version))
            }

            // Forget one computer, named by its device header.
            path == "/computer" && method == "DELETE" -> {
                val target = headers["x-fennotra-device"]?.trim().orEmpty()
                if (target.isEmpty()) {
                    respond(output, 400, JSONObject().put("error", "who?"))
                    return
                }
                forget(context, target)
                // End the forgotten computer's held wait without letting it
                // count as heard from again.
                synchronized(waiting) {
                    // Forgotten is set before replaced, and both are volatile. A wait thread woken
                    // by replaced therefore already sees forgotten when its finally block runs, so
                    // it skips answered and touch for the computer just removed.
                    waiting[target]?.let {
                        it.forgotten = true
                        it.replaced = true
                    }
                }
                gone(target)
                NativeStore.of(context).wakeWaits()
                respond(output, 204, null)
            }

            path == "/snapshot" && method == "POST" -> {
                // A large JSON body is refused before parsing.
                if (length > MAX_JSON_BODY) {
                    tooBig(headers)
                    // Bodies from 8 MiB to 16 MiB are drained before the 413. Larger ones are
                    // answered without reading them.
                    refuse(output, input, length, 413, JSONObject().put("error", "body too large"))
                    return
                }
                val (finished, counted) = try {
                    val message = JSONObject(readCounted(input, length))
                    // A write whose sync state is ok clears an earlier too-big mark.
                    val ok = message.optJSONObject("write")?.optJSONObject("syncState")?.optBoolean("ok") == true
                    ok to NativeStore.of(context).counted { Snapshot.apply(context, message) }
                } catch (e: Exception) {
                    respond(output, 400, JSONObject().put("error", e.message ?: "could not read that snapshot"))
                    return
                }
                val (previous, applied, version) = counted
                // A null result means the store moved after the snapshot the sender based its
                // write on. Nothing is applied and the sender gets 409.
                if (applied == null) {
                    Log.i("fennotra", "sync reply refused: the store moved after its snapshot")
                    respond(output, 409, JSONObject().put("error", "changed since that snapshot"))
                    return
                }
                seen(headers, sync = true, finished = finished)
                respond(output, 200, JSONObject().put("ok", true).put("wrote", applied.wrote).put("version", version).put("previous", previous).put("revision", applied.revision))
            }

            path == "/books" && method == "GET" -> {
                respond(output, 200, BookFiles.inventory(context)
                    .put("protocol", 1).put("enabled", booksWanted(context))
                    .put("cap", bookCap(context)))
            }

            // One book, from an offset, for a length.
            path == "/book" && method == "GET" -> {
                val id = query["id"]
                if (!booksWanted(context)) { respond(output, 403, JSONObject().put("error", "book files are off")); return }
                val total = BookFiles.sizeOf(context, id)
                if (total < 0) { respond(output, 404, JSONObject().put("error", "no such book")); return }
                val from = query["from"]?.toLongOrNull() ?: 0L
                // from == total is allowed and sends zero bytes.
                if (from < 0 || from > total) { respond(output, 416, JSONObject().put("error", "past the end").put("size", total)); return }
                val want = query["len"]?.toLongOrNull() ?: (total - from)
                // For example, total 1000, from 400, len 900 sends 600. A negative len sends 0.
                val sending = want.coerceAtLeast(0).coerceAtMost(total - from)
                val stream = BookFiles.open(context, id, from)
                if (stream == null) { respond(output, 404, JSONObject().put("error", "no such book")); return }
                respondStream(output, 200, sending, stream,
                    extra = mapOf("x-pharos-total" to total.toString()))
            }

            // Push one book to the phone, resumably, one chunk per request.
            path == "/book" && method == "POST" -> {
                if (!booksWanted(context)) { respond(output, 403, JSONObject().put("error", "book files are off")); return }
                val id = query["id"]
                if (!BookFiles.isId(id)) { respond(output, 400, JSONObject().put("error", "not a book id")); return }
                val total = headers["x-pharos-total"]?.toLongOrNull() ?: -1L
                // A chunk must declare both Content-Length and a positive x-pharos-total.
                if (total <= 0 || length < 0) { respond(output, 400, JSONObject().put("error", "need a size")); return }
                if (length > MAX_CHUNK) {
                    refuse(output, input, length, 413, JSONObject().put("error", "chunk too large"))
                    return
                }
                // With the default 100 MB setting the cap is 104,857,600 bytes. Zero or a negative
                // setting means no limit.
                val cap = bookCap(context)
                if (cap > 0 && total > cap) {
                    refuse(output, input, length, 413, JSONObject().put("error", "over the limit").put("cap", cap))
                    return
                }
                // The whole book is already here: consume what was sent, answer,
                // and do no work.
                if (BookFiles.has(context, id)) {
                    refuse(output, input, length, 200,
                        JSONObject().put("ok", true).put("done", true).put("size", BookFiles.sizeOf(context, id)))
                    return
                }
                val from = query["from"]?.toLongOrNull() ?: 0L
                // Free space is checked only on the first chunk, against the whole book's declared
                // size.
                if (from == 0L && !BookFiles.room(context, total)) {
                    refuse(output, input, length, 507, JSONObject().put("error", "no room"))
                    return
                }
                // A negative result is answered 409 with the part's current length, so the sender
                // can resume from that offset.
                val have = BookFiles.appendPart(context, id, from, input, length)
                if (have < 0) {
                    refuse(output, input, length, 409,
                        JSONObject().put("error", "offset").put("have", BookFiles.partLength(context, id)))
                    return
                }
                if (have < total) {
                    respond(output, 200, JSONObject().put("ok", true).put("done", false).put("have", have))
                    return
                }
                val done = BookFiles.finishPart(context, id)
                // The finished file must hash to its id.
                if (done != id) { respond(output, 422, JSONObject().put("error", "hash").put("got", done ?: JSONObject.NULL)); return }
                respond(output, 200, JSONObject().put("ok", true).put("done", true).put("size", BookFiles.sizeOf(context, id)))
            }

            else -> respond(output, 404, JSONObject().put("error", "no such route"))
        }
    }

    /**
     * Park the request's own socket on [waits] until the store changes, the
     * wait is replaced, the pairing code changes, the server stops, or time
     * runs out.
     */
    private fun hold(out: OutputStream, handoff: Handoff, generation: Long, device: String, since: Long, timeoutMs: Long) {
        val store = NativeStore.of(context)
        val deviceId = Snapshot.deviceId(context)
        fun answer(version: Long, changed: Boolean) = respond(
            out, 200,
            JSONObject().put("version", version).put("device", deviceId).put("changed", changed),
        )

        // Already behind: answer at once.
        if (store.changes != since) {
            answered(device, generation)
            answer(store.changes, true)
            return
        }

        val wait = Wait()
        synchronized(waiting) {
            // A computer that already holds a wait may replace it even at the cap. Only new
            // computers past MAX_WAITS (16) are answered at once with changed=false.
            if (waiting.size >= MAX_WAITS && !waiting.containsKey(device)) {
                answered(device, generation)
                answer(store.changes, false)
                return
            }
            // put returns the wait being displaced. Waking the store lets that wait see replaced
            // and answer before the new one parks.
            waiting.put(device, wait)?.let {
                // The previous wait from this computer ends now.
                it.replaced = true
                store.wakeWaits()
            }
        }
        // Every path past this point decrements held exactly once, either in the wait's finally
        // block or in the rejection branch.
        held(device, generation, +1)

        // [waits] owns the socket until the answer.
        handoff.taken = true
        try {
            waits.execute {
                try {
                    // The code generation was read before the key check. A pairing-code change
                    // after that ends the wait, so a request authorised under the old code cannot
                    // stay parked.
                    val stop = { Snapshot.codeGeneration != generation }
                    val version = store.awaitChange(since, timeoutMs) { wait.replaced || stop() || !running }
                    // A wake caused by replacement or a new pairing-code generation reports
                    // changed=false even if the version moved. In those cases the waiter was not
                    // woken by a real store change.
                    val moved = version != since && !wait.replaced && !stop()
                    answer(version, moved)
                } catch (e: Throwable) {
                    Log.w("fennotra", "held sync request failed", e)
                } finally {
                    // Remove the entry only if it is still this wait. A newer /wait from the same
                    // computer may already have put its own Wait under the same key, and that one
                    // must stay.
                    synchronized(waiting) { if (waiting[device] === wait) waiting.remove(device) }
                    held(device, generation, -1)
                    // A forgotten computer is not recorded as heard from again.
                    if (!wait.forgotten) {
                        answered(device, generation)
                        touch(device)
                    }
                    try { out.close() } catch (e: Throwable) {}
                }
            }
        } catch (e: RejectedExecutionException) {
            // The wait pool is shut down: answer here instead.
            handoff.taken = false
            synchronized(waiting) { if (waiting[device] === wait) waiting.remove(device) }
            held(device, generation, -1)
            answer(store.changes, false)
        }
    }

    /**
     * Records a computer's name, when it was last seen and, when [sync] is set,
     * last synced. Unchanged rows are rewritten at most every [SEEN_EVERY_MS].
     */
    private fun seen(headers: Map<String, String>, sync: Boolean = false, finished: Boolean = false) {
        val who = deviceOf(headers) ?: return
        val name = nameOf(headers)
        val now = System.currentTimeMillis()

        val store = NativeStore.of(context)
        // listLock serialises every read-modify-write of the stored computer and refused lists, so
        // two requests cannot overwrite each other's edits.
        synchronized(listLock) {
            val before = store.get(listOf("syncComputers")).optJSONObject("syncComputers")
            val existing = before?.optJSONObject(who)
            val labelled = name ?: existing?.optString("name") ?: ""
            // When no name header is sent, labelled falls back to the stored name, so this compare
            // is false and does not force a write.
            val updated = before?.optJSONObject(who)?.optString("name") != labelled
            // Writes are throttled. A plain request from a known computer whose name has not
            // changed rewrites its row at most once per 60 s. Syncs always write.
            if (!sync && existing != null && !updated && now - existing.optLong("lastSeen") < SEEN_EVERY_MS) return

            // The synced count is taken before the write, so the service repaints only when this
            // write changes how many computers have ever synced.
            val was = synced(context)
            val map = JSONObject(before?.toString() ?: "{}")
            val entry = JSONObject().put("name", labelled).put("lastSeen", now)
            entry.put("lastSync", if (sync) now else (existing?.optLong("lastSync") ?: 0L))
            // A too-big mark stays until a finished write clears it.
            if ((existing?.optLong("tooBig") ?: 0L) > 0 && !finished) entry.put("tooBig", existing!!.optLong("tooBig"))
            map.put(who, entry)

            // Keep at most [MAX_COMPUTERS], dropping the least recently seen.
            while (map.length() > MAX_COMPUTERS) {
                val stalest = map.keys().asSequence().minByOrNull { map.optJSONObject(it)?.optLong("lastSeen") ?: 0L } ?: break
                map.remove(stalest)
            }
            store.set(JSONObject().put("syncComputers", map))

            if (synced(context) != was) FennotraService.repaint()
        }
    }

    /**
     * Note on a known computer's row that it sent a body too large to take.
     * The mark is written once and kept until cleared.
     */
    private fun tooBig(headers: Map<String, String>) {
        val who = deviceOf(headers) ?: return
        val store = NativeStore.of(context)
        synchronized(listLock) {
            // Only computers that already have a row are marked. An unknown device header leaves
            // the store untouched.
            val before = store.get(listOf("syncComputers")).optJSONObject("syncComputers") ?: return
            val existing = before.optJSONObject(who) ?: return
            if (existing.optLong("tooBig") > 0) return
            val map = JSONObject(before.toString())
            val entry = JSONObject(existing.toString()).put("tooBig", System.currentTimeMillis())
            map.put(who, entry)
            store.set(JSONObject().put("syncComputers", map))
        }
    }

    /**
     * Note a request refused for a wrong key, at most one write per device per
     * [REFUSED_EVERY_MS]. Entries older than [REFUSED_FOR_MS] are dropped and
     * at most [MAX_REFUSED] are kept.
     */
    private fun refused(headers: Map<String, String>) {
        val who = deviceOf(headers) ?: return
        val now = System.currentTimeMillis()
        val store = NativeStore.of(context)
        synchronized(listLock) {
            val before = store.get(listOf("syncRefused")).optJSONObject("syncRefused")
            val existing = before?.optJSONObject(who)
            // A device refused within the last 30 s costs no write at all.
            if (existing != null && now - existing.optLong("at") < REFUSED_EVERY_MS) return
            val map = JSONObject(before?.toString() ?: "{}")
            // age out before growing: gone entries free their slots
            for (key in map.keys().asSequence().toList()) {
                if (now - (map.optJSONObject(key)?.optLong("at") ?: 0L) > REFUSED_FOR_MS) map.remove(key)
            }
            val name = nameOf(headers) ?: existing?.optString("name") ?: ""
            map.put(who, JSONObject().put("name", name).put("at", now))
            while (map.length() > MAX_REFUSED) {
                val oldest = map.keys().asSequence().minByOrNull { map.optJSONObject(it)?.optLong("at") ?: 0L } ?: break
                map.remove(oldest)
            }
            store.set(JSONObject().put("syncRefused", map))
        }
    }

    /**
     * What this phone calls itself: the device name, then the Bluetooth name,
     * then the model, and "phone" if none of them can be read.
     */
    private fun deviceName(context: Context): String {
        val resolver = context.contentResolver
        val sources = listOf<() -> String?>(
            { Settings.Global.getString(resolver, "device_name") },
            { Settings.Secure.getString(resolver, "bluetooth_name") },
            { Build.MODEL },
        )
        for (source in sources) {
            // Blank or failing sources are skipped in order.
            val name = runCatching { source() }.getOrNull()?.trim()?.ifEmpty { null }
            if (name != null) return name
        }
        return "phone"
    }

    /** The identity a request declares. `null` means it declared none. */
    private fun deviceOf(headers: Map<String, String>): String? =
        headers["x-fennotra-device"]?.trim()?.take(64)?.ifEmpty { null }

    /** A short display name, URL-decoded when possible. */
    private fun nameOf(headers: Map<String, String>): String? {
        val raw = headers["x-fennotra-name"] ?: return null
        val decoded = runCatching { URLDecoder.decode(raw, StandardCharsets.UTF_8.name()) }.getOrElse { raw }
        // The name is trimmed again after the 40-char cut, so the cut cannot leave trailing
        // spaces.
        return decoded.trim().take(40).trim().ifEmpty { null }
    }

    /** Failed-auth limiter, per remote address. */
    private fun slowedDown(address: String): Boolean =
        synchronized(wrong) {
            val until = slowed[address] ?: return@synchronized false
            // An expired slow-down is cleared lazily, the first time the address is checked again.
            if (SystemClock.elapsedRealtime() >= until) { slowed.remove(address); return@synchronized false }
            true
        }

    private fun wrongCode(address: String) {
        synchronized(wrong) {
            val now = SystemClock.elapsedRealtime()
            val times = wrong.getOrPut(address) { ArrayDeque() }
            times.addLast(now)
            // This is a sliding 60 s window. With WRONG_LIMIT 10, the 11th wrong key within a
            // minute slows the address for the next 60 s, and its history is dropped.
            while (times.isNotEmpty() && times.first() <= now - WRONG_WINDOW_MS) times.removeFirst()
            if (times.size > WRONG_LIMIT) { slowed[address] = now + WRONG_WINDOW_MS; wrong.remove(address) }
            // Past 256 tracked addresses, queues that are empty or whose newest attempt has left
            // the window are discarded, which bounds memory.
            if (wrong.size > 256) wrong.values.removeAll { it.isEmpty() || it.last() <= now - WRONG_WINDOW_MS }
        }
    }

    /** Whether book files may be synced; on unless the settings say otherwise. */
    private fun booksWanted(context: Context): Boolean =
        settings(context)?.optBoolean("syncBooks", true) ?: true

    /** The ceiling in bytes, 0 for no limit. */
    private fun bookCap(context: Context): Long =
        (settings(context)?.optLong("syncBookMaxMb", 100) ?: 100L).takeIf { it > 0 }
            ?.let { it * 1024 * 1024 } ?: 0L

    private fun settings(context: Context) =
        NativeStore.of(context).get(listOf("settings")).optJSONObject("settings")

    /**
     * Consume the declared body, when it is no larger than [MAX_CHUNK], then answer.
     */
    private fun refuse(out: OutputStream, input: BufferedInputStream, length: Long, status: Int, body: JSONObject) {
        // Reading the declared body first lets the sender finish its upload before it gets the
        // reply.
        if (length in 1..MAX_CHUNK) {
            val buffer = ByteArray(COPY_BUFFER)
            var left = length
            while (left > 0) {
                val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) break
                left -= n
            }
        }
        respond(out, status, body)
    }

    private fun query(raw: String): Map<String, String> {
        if (raw.isEmpty()) return emptyMap()
        val map = HashMap<String, String>()
        for (pair in raw.split("&")) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val key = if (eq < 0) pair else pair.substring(0, eq)
            val value = if (eq < 0) "" else pair.substring(eq + 1)
            map[key] = try { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) } catch (e: Throwable) { value }
        }
        return map
    }

    private fun readLine(input: BufferedInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b == -1) return if (sb.isEmpty()) null else sb.toString()
            // CRLF and bare LF line endings are both accepted.
            if (b == '\n'.code) return sb.toString().removeSuffix("\r")
            sb.append(b.toChar())
            // A line longer than 8192 chars is returned cut off, and the rest is read as the next
            // line.
            if (sb.length > 8192) return sb.toString()
        }
    }

    // Read exactly the declared length, or what arrives before the stream ends.
    private fun readCounted(input: BufferedInputStream, length: Long): String {
        // A zero or missing length yields an empty JSON object, not an empty string.
        if (length <= 0) return "{}"
        // Here length is at most MAX_JSON_BODY (8 MiB), so it fits in an Int.
        val data = ByteArray(length.toInt())
        var at = 0
        while (at < data.size) {
            val n = input.read(data, at, data.size - at)
            // A body shorter than declared is returned truncated. Truncated JSON fails to parse
            // and is answered 400.
            if (n < 0) break
            at += n
        }
        return String(data, 0, at, StandardCharsets.UTF_8)
    }

    private fun respond(out: OutputStream, status: Int, body: JSONObject?) {
        val bytes = (body?.toString() ?: "").toByteArray(StandardCharsets.UTF_8)
        val head = StringBuilder()
        head.append("HTTP/1.1 $status ${reason(status)}\r\n")
        head.append("content-type: application/json\r\n")
        head.append("content-length: ${bytes.size}\r\n")
        cors(head)
        head.append("\r\n")
        out.write(head.toString().toByteArray(StandardCharsets.US_ASCII))
        if (bytes.isNotEmpty()) out.write(bytes)
        out.flush()
    }

    /**
     * Answer with up to [length] bytes copied from [body], which is closed afterwards.
     */
    private fun respondStream(out: OutputStream, status: Int, length: Long, body: InputStream, extra: Map<String, String> = emptyMap()) {
        val head = StringBuilder()
        head.append("HTTP/1.1 $status ${reason(status)}\r\n")
        head.append("content-type: application/octet-stream\r\n")
        head.append("content-length: $length\r\n")
        extra.forEach { (k, v) -> head.append("$k: $v\r\n") }
        cors(head)
        head.append("\r\n")
        // The book stream is closed even if writing to the client fails.
        body.use { ins ->
            out.write(head.toString().toByteArray(StandardCharsets.US_ASCII))
            val buffer = ByteArray(COPY_BUFFER)
            var left = length
            while (left > 0) {
                val n = ins.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) break
                out.write(buffer, 0, n)
                left -= n
            }
        }
        out.flush()
    }

    private fun cors(head: StringBuilder) {
        head.append("access-control-allow-origin: *\r\n")
        head.append("access-control-allow-headers: *\r\n")
        head.append("access-control-allow-methods: GET, POST, DELETE, OPTIONS\r\n")
        head.append("access-control-allow-private-network: true\r\n")
        head.append("access-control-expose-headers: x-pharos-total\r\n")
        // There is one request per connection. The socket is always closed after the answer.
        head.append("connection: close\r\n")
    }

    private fun reason(status: Int) = when (status) {
        200 -> "OK"; 204 -> "No Content"; 401 -> "Unauthorized"; 403 -> "Forbidden";
        404 -> "Not Found"; 409 -> "Conflict"; 413 -> "Payload Too Large"; 416 -> "Range Not Satisfiable"; 422 -> "Unprocessable Content"; 429 -> "Too Many Requests";
        507 -> "Insufficient Storage"; 400 -> "Bad Request"; else -> "Error"
    }

    companion object {
        const val DEFAULT_PORT = 8788

        /** Waits past this are answered at once instead of held. */
        private const val MAX_WAITS = 16

        /** How many computers' last-heard times are kept in memory. */
        private const val MAX_HEARD = 64

        /** How long after its last answer a computer still counts as live. */
        private const val LIVE_FOR_MS = 10_000L

        /** The longest a request may hold a wait open. */
        private const val WAIT_MAX_MS = 25_000L

        /** The largest JSON body read for a pushed snapshot. */
        private const val MAX_JSON_BODY = 8L * 1024 * 1024

        /** How many refused computers are remembered, and how often one of them
         *  may cost a disk write. */
        private const val MAX_REFUSED = 4
        private const val REFUSED_EVERY_MS = 30_000L
        private const val REFUSED_FOR_MS = 10 * 60_000L

        /** The largest book chunk taken in one request. */
        private const val MAX_CHUNK = 16L * 1024 * 1024

        /** Scratch buffer size for copying bodies. */
        private const val COPY_BUFFER = 64 * 1024
        private const val WAIT_MIN_MS = 1_000L
        private const val WAIT_DEFAULT_MS = 20_000L

        /** More than [WRONG_LIMIT] wrong keys within [WRONG_WINDOW_MS] slow an address down. */
        private const val WRONG_WINDOW_MS = 60_000L
        private const val WRONG_LIMIT = 10

        /** How many computers are remembered. */
        private const val MAX_COMPUTERS = 8

        /** How often an unchanged computer row is rewritten. */
        private const val SEEN_EVERY_MS = 60_000L

        /** A computer never synced and not seen for this long no longer counts as paired. */
        private const val GHOST_AFTER_MS = 24L * 60 * 60 * 1000

        // Live presence comes from held and recently answered connections;
        // `lastHeard` is when each computer was last heard from.
        private val presence = HashMap<String, Presence>()
        private val lastHeard = HashMap<String, Long>()
        /**
         * This guards the stored computer and refused lists, not the in-memory presence maps.
         */
        private val listLock = Any()
        private class Presence(val generation: Long) {
            var answeredAt = 0L
            var held = 0
        }

        /**
         * There is one Presence per computer per pairing-code generation. A request from a newer
         * generation replaces the entry.
         */
        private fun presenceOf(who: String, generation: Long): Presence? {
            val old = presence[who]
            if (old != null && old.generation == generation) return old
            // A request from an older pairing-code generation must not touch
            // an entry that belongs to a newer one.
            if (old != null && old.generation > generation) return null
            return Presence(generation).also { presence[who] = it }
        }

        private fun held(who: String, generation: Long, by: Int) {
            // The count is floored at 0, so a decrement against a fresh Presence made for a newer
            // generation cannot go negative.
            synchronized(presence) { presenceOf(who, generation)?.let { it.held = (it.held + by).coerceAtLeast(0) } }
        }

        /** A request was answered; also drops entries that are no longer live. */
        private fun answered(who: String, generation: Long): Boolean = synchronized(presence) {
            presenceOf(who, generation)?.answeredAt = SystemClock.elapsedRealtime()
            val now = SystemClock.elapsedRealtime()
            // Entries that are neither held nor answered within LIVE_FOR_MS (10 s) are dropped.
            // Entries from an old generation go the same way once they go idle.
            presence.entries.removeAll { it.value.held == 0 && now - it.value.answeredAt >= LIVE_FOR_MS }
        }

        /**
         * Stop remembering [who]'s presence. Returns when it was last heard from.
         */
        private fun gone(who: String): Long? = synchronized(presence) {
            // The removal from lastHeard also supplies the return value: when the computer was
            // last heard from, or null if it never was.
            presence.remove(who)
            lastHeard.remove(who)
        }

        /** Note that a computer was heard from, keeping at most [MAX_HEARD] entries. */
        private fun touch(who: String) = synchronized(presence) {
            lastHeard[who] = System.currentTimeMillis()
            if (lastHeard.size > MAX_HEARD) {
                val stalest = lastHeard.entries.minByOrNull { it.value }
                // Past MAX_HEARD (64), the computer heard from longest ago is evicted. The map is
                // non-empty here, so stalest is never null.
                lastHeard.remove(stalest!!.key)
            }
        }

        /** When this computer was last heard from, or null. Kept in memory only. */
        fun seenAt(id: String): Long? = synchronized(presence) { lastHeard[id] }

        /** Live: current generation, and either held open or answered recently. */
        private fun isLive(p: Presence, now: Long) =
            p.generation == Snapshot.codeGeneration && (p.held > 0 || now - p.answeredAt < LIVE_FOR_MS)

        /** Is that computer live right now? */
        fun live(id: String): Boolean = synchronized(presence) {
            presence[id]?.let { isLive(it, SystemClock.elapsedRealtime()) } ?: false
        }

        /** How many computers are live right now. */
        fun liveCount(): Int = synchronized(presence) {
            val now = SystemClock.elapsedRealtime()
            presence.values.count { isLive(it, now) }
        }

        private fun computers(context: Context): JSONObject =
            NativeStore.of(context).get(listOf("syncComputers")).optJSONObject("syncComputers") ?: JSONObject()

        /**
         * Computers that count as paired: ever synced, or seen within
         * [GHOST_AFTER_MS].
         */
        fun paired(context: Context): Int {
            val map = computers(context)
            val since = System.currentTimeMillis() - GHOST_AFTER_MS
            return map.keys().asSequence().count {
                val entry = map.optJSONObject(it)
                // A computer counts as paired unless it never synced and was last seen before the
                // cutoff. For example, lastSync 0 and lastSeen 25 h ago is not counted.
                entry != null && !(entry.optLong("lastSync") <= 0 && entry.optLong("lastSeen") <= since)
            }
        }

        /** How many computers have ever synced. */
        fun synced(context: Context): Int {
            val map = computers(context)
            return map.keys().asSequence().count { (map.optJSONObject(it)?.optLong("lastSync") ?: 0L) > 0 }
        }

        /**
         * Remove a computer's row. Unknown ids are left alone.
         */
        fun forget(context: Context, id: String) {
            val store = NativeStore.of(context)
            synchronized(listLock) {
                val map = computers(context)
                // Unknown ids cause no write and no repaint.
                if (!map.has(id)) return
                store.set(JSONObject().put("syncComputers", JSONObject(map.toString()).apply { remove(id) }))
            }
            FennotraService.repaint()
        }

        /** Lower is better: Wi-Fi or hotspot interfaces first, then 192.168.x, then 10.x. */
        private fun rank(name: String, address: String): Int {
            val wifi = name.startsWith("wlan") || name.startsWith("ap")
            return (if (wifi) 0 else 4) +
                (if (address.startsWith("192.168.")) 0 else if (address.startsWith("10.")) 1 else 2)
        }

        /**
         * The phone's LAN address: the best-ranked IPv4 address of an up,
         * non-loopback interface, else the Wi-Fi connection's own, else null.
         */
        fun lanAddress(context: Context): String? {
            val interfaces = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }.getOrNull() ?: emptyList()
            val candidates = ArrayList<Pair<Int, String>>()
            for (iface in interfaces) {
                if (!runCatching { iface.isUp }.getOrDefault(false)) continue
                // An interface whose loopback flag cannot be read is treated as loopback and
                // skipped.
                if (runCatching { iface.isLoopback }.getOrDefault(true)) continue
                for (address in iface.inetAddresses) {
                    if (address !is Inet4Address || address.isLoopbackAddress || address.isLinkLocalAddress) continue
                    val host = address.hostAddress ?: continue
                    candidates.add(rank(iface.name ?: "", host) to host)
                }
            }
            val best = candidates.minByOrNull { it.first }?.second
            if (best != null) return best
            val wifi = context.getSystemService(WifiManager::class.java)?.connectionInfo ?: return null
            val raw = wifi.ipAddress
            // Zero means the Wi-Fi connection has no address.
            if (raw == 0) return null
            // WifiManager stores the address with its first octet in the lowest byte. For example,
            // 0x0501A8C0 becomes 192.168.1.5.
            return "%d.%d.%d.%d".format(raw and 0xff, (raw shr 8) and 0xff, (raw shr 16) and 0xff, (raw shr 24) and 0xff)
        }
    }
}
