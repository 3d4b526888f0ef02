/*
 * Builds tasks that are already finished, and a task that joins several tasks.
 */
package tasks

/** Finished tasks and waiting for several tasks. */
object Tasks {

    /** A task that finishes once all [tasks] have; it fails with the first failure among them. */
    fun whenAll(vararg tasks: Task): Task {
        val all = TaskSource()
        var left = tasks.size
        // With no tasks the loop below never runs, so the result must be set here.
        if (left == 0) all.trySetResult(null)
        for (task in tasks) task.addOnCompleteListener(Runnable::run) {
            // left is decremented under the lock of all, so exactly one listener sees zero.
            if (synchronized(all) { --left } == 0) {
                // The failure is chosen by argument order, not by which task failed first.
                val failed = tasks.firstOrNull { !it.isSuccessful() }
                if (failed == null) all.trySetResult(null) else all.trySetException(failed.getException())
            }
        }
        return all.task
    }

    /** A task already finished with [result]. */
    fun forResult(result: Any?): Task = TaskSource().also { it.trySetResult(result) }.task
}
