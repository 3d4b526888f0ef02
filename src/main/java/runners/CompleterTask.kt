/*
 * Computes a value for a Completer unless its future is already done.
 */
package runners

import futures.Completer
import java.util.concurrent.atomic.AtomicBoolean

/** Completes [completer] with [callback]'s outcome unless [done] says its future has finished. */
class CompleterTask(private val done: AtomicBoolean, private val completer: Completer, private val callback: Function0<*>) : Runnable {

    override fun run() {
        if (done.get()) return
        // Any Throwable, Errors included, completes the future exceptionally.
        try { completer.set(callback()) } catch (e: Throwable) { completer.setException(e) }
    }
}
