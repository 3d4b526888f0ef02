/*
 * Queues named tasks in order and hands them out one at a time, with logging helpers that format
 * how long a run took.
 */
package concurrent

import java.util.concurrent.Executor
import java.util.logging.Logger
import kotlin.math.abs

/** A named queue that tasks belong to. */
class TaskQueue(val name: String)

/** A named piece of work on its [queue]. */
class QueuedTask(val name: String, val queue: TaskQueue?, val block: Runnable)

/** Where the runner's loops run. */
class RunnerBackend(val executor: Executor)

/** Hands out its scheduled tasks in order until none is left. */
class TaskRunner(val backend: RunnerBackend) {
    private val ready = ArrayDeque<QueuedTask>()

    /**
     * Appends under the runner's monitor, the same lock that awaitTaskToRun expects its caller to
     * hold.
     */
    fun schedule(task: QueuedTask) = synchronized(this) { ready.addLast(task) }

    /** The next task to run, or null when none is left; called under this runner's monitor. */
    fun awaitTaskToRun(): QueuedTask? = ready.removeFirstOrNull()

    companion object {
        val logger: Logger = Logger.getLogger(TaskRunner::class.java.name)

        // Runs the block on the calling thread; runner is not used.
        fun runTask(runner: TaskRunner, task: QueuedTask) = task.block.run()
    }
}

/** Logs task runs at FINE. */
object TaskLogger {
    /** Logs [message] about [task] on [queue]. */
    fun log(task: QueuedTask, queue: TaskQueue, message: String) = TaskRunner.logger.fine("${queue.name} $message: ${task.name}")

    /** Formats a duration of [nanos] in µs, ms or s. */
    fun formatDuration(nanos: Long): String = when {
        // Integer division truncates: 1_500_000 ns gives "1 ms" and 999 ns gives "0 µs", and abs
        // lets -2_000_000 ns give "-2 ms".
        abs(nanos) < 1_000_000 -> "${nanos / 1_000} µs"
        abs(nanos) < 1_000_000_000 -> "${nanos / 1_000_000} ms"
        else -> "${nanos / 1_000_000_000} s"
    }
}
