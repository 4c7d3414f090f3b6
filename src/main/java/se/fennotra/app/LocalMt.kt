package se.fennotra.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs translation jobs in [MtService] on this device, bound through a Messenger.
 *
 * Jobs are queued and sent one at a time on the main thread; every answer, including
 * failures, is kept until it is collected with [result].
 */
object LocalMt {
    /** How long an uncollected answer is kept. */
    private const val ANSWER_KEEP_MS = 60_000L

    /** Jobs one page may have waiting at once. */
    private const val MAX_WAITING_PER_PAGE = 8

    /** Jobs waiting in total. */
    private const val MAX_WAITING = 32

    /** Language tag such as `en`, `sv` or `en-US`. */
    private val LANGUAGE = Regex("^[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?\$")

    /** Translating on this device needs Android 9 or later. */
    val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P // Android 9 / API-28

    private fun said(code: String, error: String) =
        JSONObject().put("ok", false).put("code", code).put("error", error).toString()

    /** Answer not yet collected, with the time it was stored. */
    private class Answer(val json: String, val at: Long)

    /**
     * A concurrent map because start and result touch it from the caller's thread while finish
     * writes it on the main thread.
     */
    private val answers = ConcurrentHashMap<String, Answer>()

    /**
     * Lock for waitingFor and waiting: take runs on the caller's thread and giveBack on the main
     * thread.
     */
    private val counts = Any()
    private val waitingFor = HashMap<Any, Int>()

    private var waiting = 0

    /** Reserves a waiting place for the page, if any are left. */
    private fun take(page: Any): Boolean = synchronized(counts) {
        val held = waitingFor[page] ?: 0
        // Both limits apply: a page holding 8 is refused even when only 10 are waiting in total,
        // and at 32 in total every page is refused.
        if (held >= MAX_WAITING_PER_PAGE || waiting >= MAX_WAITING) return false
        waitingFor[page] = held + 1; waiting++
        return true
    }

    /** Frees a place reserved by [take]. */
    private fun giveBack(page: Any) {
        synchronized(counts) {
            // A page with no reservation changes nothing, so the total is never lowered for a
            // place that was not taken.
            val held = waitingFor[page] ?: return
            // The entry is dropped at zero, so pages with nothing waiting leave no key behind.
            if (held <= 1) waitingFor.remove(page) else waitingFor[page] = held - 1
            waiting--
        }
    }

    /** How long the engine may take over one job. */
    private const val JOB_TIMEOUT_MS = 120_000L

    /** Longest single text. */
    private const val MAX_TEXT_CHARS = 20_000

    /** Most characters in one job. */
    private const val MAX_JOB_CHARS = 100_000

    /** Most texts in one job. */
    private const val MAX_TEXTS = 100

    private val main = Handler(Looper.getMainLooper())

    /** Jobs sent to the engine, each with its timeout. */
    private val sent = HashMap<String, Runnable>()

    /** Jobs not yet sent, in order. Used only on the main thread. */
    private val pending = LinkedHashMap<String, String>()

    /** The page that started each job, so that its place can be given back. */
    private val askedBy = HashMap<String, Any>()

    private var engine: Messenger? = null

    /** `true` from a successful bindService until the next unbind. */
    private var bound = false

    /** When the engine was last unbound, to keep a gap before binding again. */
    private var unboundAt = 0L

    /** Pause between unbinding and binding again. */
    private const val RESTART_GAP_MS = 1000L

    private var app: Context? = null

    /** Stops the engine once nothing is left to do. */
    private val idle = Runnable { stop() }

    /** Gives up when the engine does not connect in time. */
    private val connecting = Runnable { end("the translation engine would not start") }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
            main.removeCallbacks(connecting)
            engine = binder?.let { Messenger(it) }
            flush()
        }

        override fun onServiceDisconnected(name: ComponentName) = lost("the translation engine stopped")

        override fun onBindingDied(name: ComponentName) = lost("the translation engine stopped")

        // An engine that gives no binding never will: every job fails instead of rebinding.
        override fun onNullBinding(name: ComponentName) = end("the translation engine would not start")
    }

    /** Answers from the engine, matched to the sent jobs by id. */
    private val replies = Messenger(Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 2) {
            val id = msg.data?.getString("id")
            // Answers for ids no longer in sent, such as a job already failed by its timeout, are
            // ignored so the stored failure stays.
            if (id != null && id in sent) {
                finish(id, msg.data?.getString("json") ?: MtService.failed("no answer"))
                flush()
            }
        }
        true
    })

    /**
     * Queues a translation job and returns its id. A job that cannot be taken gets its
     * failure stored as the answer right away.
     */
    fun start(context: Context, json: String?, page: Any): String {
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // Old answers are pruned only here; anything uncollected for over 60 seconds is dropped.
        answers.entries.removeIf { now - it.value.at > ANSWER_KEEP_MS }

        if (!supported) {
            answers[id] = Answer(said("other", "translating on this device needs Android 9 or later"), now)
            return id
        }
        val checked = checked(json) ?: run {
            answers[id] = Answer(said("other", "not a translation job"), now)
            return id
        }
        // The place is taken on the caller's thread before posting, and finish gives it back
        // through askedBy.
        if (!take(page)) {
            answers[id] = Answer(said("busy", "too many translations waiting"), now)
            return id
        }

        val app = context.applicationContext

        // The queue and the connection are touched only on the main thread.
        main.post {
            this.app = app
            askedBy[id] = page
            pending[id] = checked
            // A new job cancels the scheduled idle stop so the engine is not let go with work
            // queued.
            main.removeCallbacks(idle)
            flush()
        }
        return id
    }

    /** The answer for a job, once; empty while none is ready. */
    fun result(job: String?): String = job?.let { answers.remove(it)?.json } ?: ""

    /** Fails all jobs and unbinds from the engine. */
    fun stop(): Boolean = main.post { end("the translation engine stopped") }

    /**
     * Validates the job and rebuilds it from the known fields only; `null` if it is not acceptable.
     */
    private fun checked(json: String?): String? {
        // A null job parses as an empty string, which fails and is rejected.
        val o = runCatching { JSONObject(json ?: "") }.getOrNull() ?: return null
        val from = o.optString("from")
        val to = o.optString("to")
        val texts = o.optJSONArray("texts") ?: return null
        // A missing from or to reads as an empty string and fails the pattern; "en-US" passes,
        // "english" does not.
        if (!LANGUAGE.matches(from) || !LANGUAGE.matches(to) || texts.length() > MAX_TEXTS) return null

        val candidate = JSONArray()
        var chars = 0
        for (i in 0 until texts.length()) {
            val text = texts.optString(i)
            chars += text.length
            // The running total is checked on every text: five texts of 20,000 reach exactly
            // 100,000 and pass, and any further character rejects the whole job.
            if (text.length > MAX_TEXT_CHARS || chars > MAX_JOB_CHARS) return null
            candidate.put(text)
        }
        // Only these three fields are passed on; anything else in the input is dropped.
        return JSONObject().put("texts", candidate).put("from", from).put("to", to).toString()
    }

    /**
     * Sends the next pending job when none is out, binding to the engine first when needed.
     */
    private fun flush() {
        val a = app ?: return
        // At most one job is out at a time; the next one is sent from the reply handler or after a
        // failure.
        if (pending.isEmpty() || sent.isNotEmpty()) return

        val t = engine ?: run {
            // Not connected: wait for a binding in progress, keep the gap after an unbind,
            // then bind and give the engine a limited time to connect.
            if (bound) return
            // For example, unbound at uptime 10,000 ms and checked at 10,400 ms gives a 600 ms
            // wait before binding.
            val wait = unboundAt + RESTART_GAP_MS - SystemClock.uptimeMillis()
            if (wait > 0) { main.postDelayed({ flush() }, wait); return }

            bound = a.bindService(Intent(a, MtService::class.java), connection, Context.BIND_AUTO_CREATE)
            // If binding is refused, every queued job fails at once instead of waiting.
            if (bound) main.postDelayed(connecting, CONNECT_TIMEOUT_MS) else end("the translation engine would not start")
            return
        }

        val entry = pending.entries.first()
        val id = entry.key
        val payload = entry.value
        // Removed from pending before sending, so if the send fails the job is failed by lost as a
        // sent job and not sent again.
        pending.remove(id)

        val msg = Message.obtain(null, 1).apply {
            data = Bundle().apply { putString("id", id); putString("json", payload) }
            replyTo = replies
        }
        // Each sent job has its own timeout; it fails that job and rebinds for the ones still
        // pending.
        val abort = Runnable { lost("the translation engine did not answer") }
        sent[id] = abort
        main.postDelayed(abort, JOB_TIMEOUT_MS)
        try {
            t.send(msg)
        } catch (e: RemoteException) {
            lost("the translation engine stopped")
        }
    }

    /** Stores the answer, or the error, and gives the job's place back. */
    private fun finish(id: String, json: String) {
        sent.remove(id)?.let { main.removeCallbacks(it) }
        // Needed when end fails jobs that were never sent.
        pending.remove(id)
        answers[id] = Answer(json, System.currentTimeMillis())

        // askedBy is removed here, so each job gives its place back exactly once.
        askedBy.remove(id)?.let(::giveBack)

        // Let the engine go after a while with nothing to do.
        if (sent.isEmpty() && pending.isEmpty()) {
            // The idle timer is restarted, so the engine stays bound for five minutes after the
            // last job.
            main.removeCallbacks(idle); main.postDelayed(idle, IDLE_MS)
        }
    }

    /** The engine failed: fail the sent jobs, then bind again for the pending ones. */
    private fun lost(error: String) {
        // Copy the keys, since finish() removes from sent.
        ArrayList(sent.keys).forEach { finish(it, said("other", error)) }
        // flush runs after unbind, so rebinding keeps the restart gap.
        unbind()
        flush()
    }

    /** Fails every job and unbinds. */
    private fun end(error: String) {
        // Unlike lost, this also fails jobs that were never sent.
        ArrayList(sent.keys + pending.keys).forEach { finish(it, said("other", error)) }
        main.removeCallbacks(idle)
        unbind()
    }

    private fun unbind() {
        main.removeCallbacks(connecting)
        engine = null
        // unboundAt is recorded only after a real unbind, so the restart gap follows only an
        // actual binding.
        if (bound) { runCatching { app?.unbindService(connection) }; unboundAt = SystemClock.uptimeMillis() }
        bound = false
    }

    /** How long to wait for the engine to connect. */
    private const val CONNECT_TIMEOUT_MS = 30_000L

    /** How long an idle engine stays bound. */
    private const val IDLE_MS = 300_000L
}
