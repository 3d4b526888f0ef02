/*
 * Completes an optional future; with a null future, both setters do nothing.
 */
package futures

import com.google.common.util.concurrent.SettableFuture

/** Finishes [future], if it has one, with the first value or exception set. */
class Completer(val future: SettableFuture<Any?>? = SettableFuture.create()) {

    fun set(value: Any?) = future?.set(value)

    fun setException(e: Throwable) = future?.setException(e)
}
