/*
 * Synthesizes short sound cues as 16-bit mono PCM at 22050 Hz and plays each one once. A cue's
 * samples are built lazily by tone on first use. They are then handed to play, which loads a
 * static AudioTrack and releases it when the marker at the last sample is reached. The public
 * methods play only when their flag is true.
 */
package us.zalnonix.promoters.ui

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.sin

// Tiny synthesized sound cues, generated as PCM at runtime (no audio assets).
object Cues {
    private const val RATE = 22050
    private val chime by lazy { tone(listOf(880.0 to 90, 1318.5 to 160)) }      // quick two-note ding
    private val fanfare by lazy { tone(listOf(523.3 to 110, 659.3 to 110, 784.0 to 110, 1046.5 to 320), .4) } // rising arpeggio
    private val low by lazy { tone(listOf(220.0 to 220, 185.0 to 260), .3) }      // soft two-note
    private val tick by lazy { tone(listOf(1760.0 to 40), .2) }                    // short blip

    private fun tone(notes: List<Pair<Double, Int>>, gain: Double = 0.35): ShortArray {
        // Length in samples comes from total milliseconds. Chime is 250 × 22050 / 1000 = 5512
        // samples. Per-note truncation can leave the notes filling fewer, and i is kept below
        // out.size.
        val total = notes.sumOf { it.second } * RATE / 1000
        val out = ShortArray(total)
        var i = 0
        for ((freq, ms) in notes) {
            val n = ms * RATE / 1000
            for (k in 0 until n) {
                val t = k.toDouble() / RATE
                // Ramps in over 264.6 samples (12 ms) and out over the last 1323 samples (60 ms).
                // Notes shorter than 1323 samples, like the 882-sample tick, never reach full
                // level.
                val env = (minOf(1.0, k / 264.6) ) * (minOf(1.0, (n - k) / 1323.0)) // quick attack + release to avoid clicks
                val v = 0.8 * sin(2 * PI * freq * t) + 0.2 * sin(2 * PI * freq * 2 * t) // sine + soft octave
                if (i < out.size) out[i++] = (v * env * gain * Short.MAX_VALUE).toInt().toShort()
            }
        }
        return out
    }

    /**
     * runCatching swallows any failure while building or playing the track, so a cue never throws
     * to its caller.
     */
    private fun play(pcm: ShortArray) { runCatching {
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(pcm.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        track.write(pcm, 0, pcm.size)
        track.setNotificationMarkerPosition(pcm.size)
        track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
            override fun onMarkerReached(t: AudioTrack) { runCatching { t.release() } }
            override fun onPeriodicNotification(t: AudioTrack) {}
        })
        track.play()
        Unit
    } }

    fun chime(on: Boolean) { if (on) play(chime) }
    fun fanfare(on: Boolean) { if (on) play(fanfare) }
    fun low(on: Boolean) { if (on) play(low) }
    fun tick(on: Boolean) { if (on) play(tick) }
}
