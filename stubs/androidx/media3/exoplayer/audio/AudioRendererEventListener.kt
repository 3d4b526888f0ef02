// Stand-in for media3's AudioRendererEventListener: its dispatcher tells [listener].
package androidx.media3.exoplayer.audio

import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation

fun interface AudioRendererEventListener {
    fun onAudioInputFormatChanged(format: Format, evaluation: DecoderReuseEvaluation?)

    class EventDispatcher(val listener: AudioRendererEventListener) {
        companion object {
            /**
             * Calls the listener at once; media3's dispatcher posts to its handler.
             */
            fun inputFormatChanged(d: EventDispatcher, format: Format, evaluation: DecoderReuseEvaluation) =
                d.listener.onAudioInputFormatChanged(format, evaluation)
        }
    }
}
