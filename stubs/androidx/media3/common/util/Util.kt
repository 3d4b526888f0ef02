// Stand-in for media3's Util: two future helpers.
package androidx.media3.common.util

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.a0_2
import com.google.common.util.concurrent.c1_2

object Util {
    /** Sets [out] to the future that [function] makes of [future]'s value. */
    fun c(future: ListenableFuture<*>, out: c1_2, function: a0_2) { out.setFuture(function.apply(future.get())) }

    fun a(out: c1_2, runnable: Runnable, value: Any?) { runnable.run(); out.set(value) }
}
