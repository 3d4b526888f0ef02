// Stand-in for media3's DrmSessionEventListener and its dispatcher.
package androidx.media3.exoplayer.drm

/**
 * Passes a DRM error straight to the one listener given, ignoring the dispatcher, unlike media3,
 * which sends it to each registered listener on that listener's handler.
 */
fun interface DrmSessionEventListener {
    fun onDrmSessionManagerError(error: Exception)

    class EventDispatcher {
        companion object {
            fun drmSessionManagerError(d: EventDispatcher, listener: DrmSessionEventListener, error: Exception) = listener.onDrmSessionManagerError(error)
        }
    }
}
