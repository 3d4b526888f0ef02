// Stand-in for media3's BasePreloadManager and PreloadException: errors go to [onError].
package androidx.media3.exoplayer.source.preload

import androidx.media3.exoplayer.source.MediaSource

open class BasePreloadManager<T, P>(val onError: (PreloadException, MediaSource) -> Unit) {
    companion object {
        fun notifyError(m: BasePreloadManager<*, *>, error: PreloadException, source: MediaSource) = m.onError(error, source)
    }
}

class PreloadException(message: String) : Exception(message)
