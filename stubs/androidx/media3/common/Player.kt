// Stands in for media3's androidx.media3.common.Player: the state that playback polling reads.
package androidx.media3.common

class Player(var bufferedPosition: Long = 0, var playbackState: Int = 1, var playWhenReady: Boolean = false) {
    companion object { const val STATE_BUFFERING = 2; const val STATE_READY = 3 }
}
