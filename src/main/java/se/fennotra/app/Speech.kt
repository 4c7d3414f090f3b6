package se.fennotra.app

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

// Text-to-speech through Android's TextToSpeech. One engine is made on first
// use and kept.
object Speech {
    @Volatile private var engine: TextToSpeech? = null
    @Volatile private var ready = false
    @Volatile private var pending: ((TextToSpeech) -> Unit)? = null

    // id → "pending" | "speaking" | "done" | "error" | "novoice"; narrations
    // whose final state has been read are dropped.
    private val narration = ConcurrentHashMap<String, String>()
    // The character index the engine is speaking at, as reported by onRangeStart.
    private val narrationWord = ConcurrentHashMap<String, Int>()

    // Say a single word in the given language.
    fun speak(context: Context, text: String, lang: String, volume: Float) {
        whenReady(context) { say(it, text, lang, volume) }
    }

    // Start reading a text out loud at the given rate.
    // Returns the utterance id to poll with [narrationState].
    fun narrate(context: Context, text: String, lang: String, rate: Float, volume: Float): String {
        val id = "fennotra-narrate-${UUID.randomUUID()}"
        // Bound it: no more than a handful of unread results may linger.
        if (narration.size > 32) {
            // With more than 32 entries, all but 16 are dropped (at 33, 17 go). ConcurrentHashMap
            // does not iterate in insertion order, so which ones go has nothing to do with age.
            narration.keys.take(narration.size - 16).forEach { narration.remove(it) }
        }
        // Recorded before the engine is asked, because mark only updates ids already present and a
        // failed start turns "pending" into "novoice".
        narration[id] = "pending"
        whenReady(context) { sayNarration(it, id, text, lang, rate, volume) }
        return id
    }

    // How one narration is going: "pending" while waiting for the engine,
    // "speaking", "done", "error", or "novoice" (Android had no voice for the
    // language). Reading a final state takes the narration away. An
    // interrupted read reports "done". An unknown id reads as "error".
    fun narrationState(id: String): String =
        narration[id]?.also {
            if (it == "done" || it == "error" || it == "novoice") {
                narration.remove(id)
                narrationWord.remove(id)
            }
        } ?: "error"

    // Where a narration has got to, as a character index into the text it was
    // given, or -1 while it has not reported. Reading this does not retire the
    // narration.
    fun narrationWord(id: String): Int = narrationWord[id] ?: -1

    // The engine may still be starting: park callbacks until it is, starting
    // the engine if nothing has yet.
    private fun whenReady(context: Context, act: (TextToSpeech) -> Unit) {
        val tts = engine
        when {
            tts == null -> {
                pending = act
                // The application context is used so the kept engine holds no activity.
                start(context.applicationContext)
            }
            // Calls made while the engine starts are parked in turn and run in order.
            !ready -> pending = pending?.let { parked -> { t: TextToSpeech -> parked(t); act(t) } } ?: act
            else -> act(tts)
        }
    }

    // Drops a parked callback and stops the engine if it is ready.
    fun stop() {
        pending = null
        engine?.takeIf { ready }?.stop()
    }

    // Releases the engine; the next use starts a new one.
    fun shutdown() {
        pending = null
        // Cleared first, so that while the engine is being released whenReady parks instead of
        // handing it out.
        ready = false
        engine?.shutdown()
        engine = null
    }

    private fun start(context: Context) {
        var tts: TextToSpeech? = null
        // The listener reaches the engine through this variable, which stays null until the
        // constructor returns.
        tts = TextToSpeech(context) { status ->
            val started = tts ?: return@TextToSpeech
            if (status != TextToSpeech.SUCCESS) {
                Log.w("fennotra", "text-to-speech unavailable: $status")
                // An engine that would not start is not an engine still
                // thinking: whatever was waiting has waited long enough.
                narration.replaceAll { _, s -> if (s == "pending") "novoice" else s }
                pending = null
                ready = false
                // Cleared so the next use starts a new engine.
                engine = null
                runCatching { started.shutdown() }
                return@TextToSpeech
            }
            // The listener is attached before ready is set, so no utterance goes out untracked.
            started.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) { mark(id, "speaking") }
                override fun onDone(id: String?) { mark(id, "done") }
                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) { mark(id, "error") }
                override fun onError(id: String?, errorCode: Int) { mark(id, "error") }
                // Interrupted, not failed: see [narrationState].
                override fun onStop(id: String?, interrupted: Boolean) { mark(id, "done") }

                override fun onRangeStart(id: String?, start: Int, end: Int, frameCount: Int) {
                    if (id != null && narration.containsKey(id)) narrationWord[id] = start
                }
            })
            ready = true
            // Cleared before running, so the parked callback runs only once.
            pending?.let { pending = null; it(started) }
        }
        engine = tts
    }

    private fun mark(id: String?, state: String) {
        // Ids that were retired, evicted or never narrations, such as "fennotra-word", are ignored.
        if (id != null && narration.containsKey(id)) narration[id] = state
    }

    // One place for the voice question, shared by single words and narrations.
    //
    // Returns false when Android has no voice for the language at all, so the
    // caller can tell that apart from speech that merely went quiet.
    private fun voiceFor(tts: TextToSpeech, lang: String): Boolean {
        // A blank tag keeps whichever language the engine last had.
        if (lang.isBlank()) return true
        val wanted = Locale.forLanguageTag(lang)
        var ok = tts.setLanguage(wanted)
        // A bare language is better than none.
        if (ok < TextToSpeech.LANG_AVAILABLE) ok = tts.setLanguage(Locale(wanted.language))
        if (ok < TextToSpeech.LANG_AVAILABLE) {
            Log.w("fennotra", "no voice for $lang")
            return false
        }
        return true
    }

    private fun sayNarration(
        tts: TextToSpeech, id: String, text: String, lang: String, rate: Float, volume: Float,
    ) {
        if (!voiceFor(tts, lang)) { mark(id, "novoice"); return }
        tts.setSpeechRate(rate)
        // QUEUE_FLUSH cuts off whatever is speaking, and an interrupted narration then reads as
        // "done".
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, loudness(volume), id) != TextToSpeech.SUCCESS) {
            mark(id, "error")
        }
    }

    private fun say(tts: TextToSpeech, text: String, lang: String, volume: Float) {
        if (!voiceFor(tts, lang)) return
        // A little slower than normal speech.
        tts.setSpeechRate(0.75f)
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, loudness(volume), "fennotra-word")
    }

    // One volume parameter for both callers.
    private fun loudness(volume: Float): Bundle =
        Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
}
