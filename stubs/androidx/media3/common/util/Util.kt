// Stand-in for media3's Util: two future helpers.
package androidx.media3.common.util

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.SettableFuture

object Util {
    /** Sets [out] to the future that [function] makes of [future]'s value. */
    fun transformFutureAsync(future: ListenableFuture<*>, out: SettableFuture<Any?>, function: AsyncFunction<Any?, Any?>) { out.setFuture(function.apply(future.get())) }

    /**
     * Runs at once; media3's posts through a handler and sets failures on the future.
     */
    fun postOrRunWithCompletion(out: SettableFuture<Any?>, runnable: Runnable, value: Any?) { runnable.run(); out.set(value) }
}
