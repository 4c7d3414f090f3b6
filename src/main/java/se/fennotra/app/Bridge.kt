package se.fennotra.app

import java.util.concurrent.ConcurrentHashMap

/** Google Translate endpoints for text and speech. */
internal const val TRANSLATE_PREFIX = "https://translate.googleapis.com/translate_a/single?"
internal const val TRANSLATE_SPEECH_PREFIX = "https://translate.googleapis.com/translate_tts?"
/** Upper bound on a spoken translation's size. */
internal const val TRANSLATE_SPEECH_MAX_BYTES = 4 * 1024 * 1024
/** Past translations by request. */
internal val translations = ConcurrentHashMap<String, String>()
/** Speech-synthesis hosts the native side may fetch from. */
private val TTS_HOSTS = setOf(
    "generativelanguage.googleapis.com",      // Gemini
    "texttospeech.googleapis.com",            // Google
    "api.elevenlabs.io", "api.openai.com")    // ElevenLabs and OpenAI
/**
 * Azure hosts match by suffix, so any regional subdomain such as
 * "westeurope.tts.speech.microsoft.com" passes.
 */
internal fun ttsHostAllowed(host: String): Boolean =
    host in TTS_HOSTS || host.endsWith(".tts.speech.microsoft.com")  // Azure regional
/**
 * 16 MiB, four times the limit on a spoken translation.
 */
internal const val TTS_MAX_BYTES = 16 * 1024 * 1024
internal val ttsAnswers = ConcurrentHashMap<String, String>()
/** Open native-synthesis streams by identifier. */
internal val ttsStreams = ConcurrentHashMap<String, TtsStream>()

/** Native AI answers: allowed provider hosts and the answers awaiting pickup. */
internal const val AI_MAX_BYTES = 1024 * 1024
internal val AI_HOSTS = setOf(
    "generativelanguage.googleapis.com",      // Gemini
    "api.anthropic.com", "api.openai.com", "api.deepseek.com")
internal val aiAnswers = ConcurrentHashMap<String, String>()
/** Speech transcription: allowed provider URLs, form fields and headers, and size limits. */
internal val TRANSCRIBE_URLS = setOf(
    "https://api.elevenlabs.io/v1/speech-to-text",
    "https://api.openai.com/v1/audio/transcriptions")
internal val TRANSCRIBE_FIELDS = setOf(
    "model", "response_format", "timestamp_granularities[]", "language", "prompt",
    "temperature", "model_id", "language_code", "timestamps_granularity", "tag_audio_events")
internal val TRANSCRIBE_HEADERS = setOf("authorization", "xi-api-key", "accept")
/**
 * Every key header is also in TRANSCRIBE_HEADERS.
 */
internal val TRANSCRIBE_KEY_HEADERS = setOf("authorization", "xi-api-key")
/**
 * Long: 25 MiB is 26,214,400 bytes.
 */
internal const val TRANSCRIBE_MAX_BYTES = 25L * 1024 * 1024
/**
 * 2 MiB is 2,097,152 bytes, so a 25 MiB upload needs at least 13 pieces of this size.
 */
internal const val TRANSCRIBE_MAX_PIECE = 2 * 1024 * 1024
internal const val TRANSCRIBE_MAX_ANSWER = 8 * 1024 * 1024
internal const val TRANSCRIBE_MAX_OPEN = 4                    // open upload sessions
/**
 * One hour: 60 times 60,000 ms is 3,600,000 ms.
 */
internal const val TRANSCRIBE_STALE_MS = 60L * 60_000L
