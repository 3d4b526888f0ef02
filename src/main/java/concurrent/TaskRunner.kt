package concurrent

import java.util.concurrent.Executor
import java.util.logging.Logger

/** A named queue that tasks belong to. */
class TaskQueue(val name: String)

/** A named piece of work on its [queue]. */
class QueuedTask(val name: String, val queue: TaskQueue?, val block: Runnable)

/** Where the runner's loops run. */
class RunnerBackend(val executor: Executor)

/** Hands out its scheduled tasks in order until none is left. */
class TaskRunner(val backend: RunnerBackend) {
    private val ready = ArrayDeque<QueuedTask>()

    fun schedule(task: QueuedTask) = synchronized(this) { ready.addLast(task) }

    /** The next task to run, or null when none is left; called under this runner's monitor. */
    fun awaitTaskToRun(): QueuedTask? = ready.removeFirstOrNull()

    companion object {
        val logger: Logger = Logger.getLogger(TaskRunner::class.java.name)

        fun runTask(runner: TaskRunner, task: QueuedTask) = task.block.run()
    }
}
