/*
 * Forwards text-to-speech completion and errors to Voice by utterance id, so Voice learns that an
 * utterance ended whether or not it succeeded; null ids are dropped.
 */
package us.zalnonix.promoters.ui

import android.speech.tts.UtteranceProgressListener

import us.zalnonix.promoters.net.Voice

/** Reports each finished or failed utterance to Voice. */
internal class TtsProgressListener : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {}
    override fun onDone(utteranceId: String?) { utteranceId?.let { Voice.ttsDone(it) } }
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) { utteranceId?.let { Voice.ttsDone(it) } }
    /**
     * The platform may call either error overload, so both forward the id.
     */
    override fun onError(utteranceId: String?, errorCode: Int) { utteranceId?.let { Voice.ttsDone(it) } }
}
