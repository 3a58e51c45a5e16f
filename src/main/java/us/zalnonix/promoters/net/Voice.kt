package us.zalnonix.promoters.net

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import us.zalnonix.promoters.ui.TtsProgressListener

/**
 * Spoken prompts through one shared Android TextToSpeech engine, safe to call from any thread.
 * Each line gets an utterance id; its onDone runs when [ttsDone] reports that id finished or
 * failed. Lines said while the engine is still starting wait for it; if it can't start, onDone
 * runs at once and nothing is spoken.
 */
object Voice {
    private var tts: TextToSpeech? = null
    /** 0 = starting, 1 = ready, -1 = the engine failed to start. */
    private var state = 0
    private val waiting = ArrayList<Pair<String, String>>()   // (utterance id, text) said before ready
    private val done = ConcurrentHashMap<String, () -> Unit>()

    /** Reports each finished or failed utterance to [ttsDone]. */
    private val progress = TtsProgressListener()

    /** Queue [text] after anything already speaking; [onDone] runs when it has been spoken. */
    @Suppress("UNUSED_PARAMETER")
    fun say(ctx: Context, api: Api, text: String, onDone: () -> Unit) {
        val id = UUID.randomUUID().toString()
        done[id] = onDone
        val now = synchronized(this) {
            engine(ctx)
            if (state == 0) waiting.add(id to text)
            state
        }
        if (now == -1 || (now == 1 && tts?.speak(text, TextToSpeech.QUEUE_ADD, null, id) != TextToSpeech.SUCCESS)) ttsDone(id)
    }

    /** Starts the engine ahead of the route's first prompt; the phrases are spoken on device, so nothing is fetched. */
    @Suppress("UNUSED_PARAMETER")
    fun prefetch(ctx: Context, api: Api, phrases: List<String>) {
        synchronized(this) { engine(ctx) }
    }

    /** Runs and forgets the onDone of [utteranceId]. */
    fun ttsDone(utteranceId: String) {
        done.remove(utteranceId)?.invoke()
    }

    private fun engine(ctx: Context) {
        if (tts == null) tts = TextToSpeech(ctx.applicationContext) { started(it == TextToSpeech.SUCCESS) }
    }

    /** The engine's init result; may arrive inside the TextToSpeech constructor when no engine binds. */
    private fun started(ok: Boolean) {
        val queued = synchronized(this) {
            state = if (ok) 1 else -1
            if (ok) tts?.setOnUtteranceProgressListener(progress)
            waiting.toList().also { waiting.clear() }
        }
        for ((id, text) in queued)
            if (!ok || tts?.speak(text, TextToSpeech.QUEUE_ADD, null, id) != TextToSpeech.SUCCESS) ttsDone(id)
    }
}
