/*
 * A single-instance executor that runs each command synchronously, on the caller's thread.
 */
package work

import java.util.concurrent.Executor

/** Runs each task at once on the calling thread. */
enum class DirectExecutor : Executor {
    INSTANCE;

    override fun execute(command: Runnable) = command.run()
}
