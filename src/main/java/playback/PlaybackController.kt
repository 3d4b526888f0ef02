/*
 * Reports the player's buffered position to a listener on every poll, remembering the last one.
 */
package playback

import android.os.Handler
import androidx.media3.common.Player

/** Polls [player]'s buffered position on [handler] (TaskRunnable kind 22) and hands each change to [listener]. */
class PlaybackController(val handler: Handler, var player: Player?, private val listener: (Long) -> Unit) {
    var lastBufferedPosition = 0L

    /**
     * A null player throws here.
     */
    fun onBufferedPositionChanged() { lastBufferedPosition = player!!.bufferedPosition; listener(lastBufferedPosition) }
}
