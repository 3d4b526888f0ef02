/*
 * Sets a shared atomic flag to true each time it runs; extra runs change nothing.
 */
package work

import java.util.concurrent.atomic.AtomicBoolean

/** Raises [flag] when run; [kind] 1 marks a future as done. */
class FlagRunnable(private val flag: AtomicBoolean, @JvmField val kind: Int) : Runnable {

    override fun run() = flag.set(true)
}
