// Stand-in for Play billing's shrunk task-run log helper.
package com.google.android.gms.internal.play_billing

import concurrent.QueuedTask
import concurrent.TaskQueue
import concurrent.TaskRunner
import kotlin.math.abs

/** Logs task runs; an instance is only handed on. */
class o1_2 {
    companion object {
        /** Logs [message] about [task] on [queue] at FINE. */
        fun b(task: QueuedTask, queue: TaskQueue, message: String) = TaskRunner.logger.fine("${queue.name} $message: ${task.name}")

        /** Formats a duration of [nanos] in µs, ms or s. */
        fun h(nanos: Long): String = when {
            abs(nanos) < 1_000_000 -> "${nanos / 1_000} µs"
            abs(nanos) < 1_000_000_000 -> "${nanos / 1_000_000} ms"
            else -> "${nanos / 1_000_000_000} s"
        }
    }
}
