/*
 * Provides a result that is set once, with a writer side that sets it and chains that follow it.
 * Task keeps its completion flag, value, failure and waiting listeners under its own monitor.
 * TaskSource writes only through finish, which flips the state once and then hands each waiting
 * listener to its executor. continueWith and continueWithTask each create a new TaskSource. A
 * listener on this task completes that source, so chained work starts only after this task
 * finishes.
 */
package tasks

import java.util.concurrent.Executor

/** Maps a finished task to a value, or to the next task for continueWithTask. */
fun interface Continuation {
    @Throws(Exception::class)
    fun then(task: Task): Any?
}

/** Told once a task has finished, successfully or not. */
fun interface CompletionListener {
    fun onComplete(task: Task)
}

/**
 * A result that is set once, as a value or an exception. Listeners added before or after that run on the
 * executor they were added with.
 */
open class Task {

    /**
     * All four fields are read and written only inside synchronized(this); listeners holds only
     * listeners still waiting, because finish empties it.
     */
    private var complete = false
    private var result: Any? = null
    private var exception: Exception? = null
    private val listeners = ArrayList<Pair<Executor, CompletionListener>>()

    /**
     * An unfinished task also answers false, so false alone does not mean failure.
     */
    fun isSuccessful(): Boolean = synchronized(this) { complete && exception == null }

    /** The failure of a finished, failed task; asking any other task is an error. */
    fun getException(): Exception = synchronized(this) { checkNotNull(exception) { "Task has not failed" } }

    /** The value of a successful task; a failed one throws its exception, an unfinished one is an error. */
    fun getResult(): Any? = synchronized(this) {
        check(complete) { "Task is not yet complete" }
        // The failure is wrapped, so callers catch a RuntimeException whose cause is the stored
        // exception.
        exception?.let { throw RuntimeException(it) }
        result
    }

    fun addOnCompleteListener(executor: Executor, listener: CompletionListener): Task {
        // Adding and reading complete under one lock means no listener is lost: either finish
        // copies it later, or now is true and it runs here, never both.
        val now = synchronized(this) { if (!complete) listeners.add(executor to listener); complete }
        if (now) executor.execute { listener.onComplete(this) }
        return this
    }

    /** A task with the value that [continuation] returns, or with the exception that it throws. */
    fun continueWith(executor: Executor, continuation: Continuation): Task {
        val next = TaskSource()
        addOnCompleteListener(executor) {
            // A throw from then fails next instead of escaping onto the executor thread.
            try { next.trySetResult(continuation.then(it)) } catch (e: Exception) { next.trySetException(e) }
        }
        return next.task
    }

    /** A task that finishes as the task that [continuation] returns finishes. */
    fun continueWithTask(executor: Executor, continuation: Continuation): Task {
        val next = TaskSource()
        addOnCompleteListener(executor) {
            try {
                (continuation.then(it) as Task).addOnCompleteListener(Runnable::run) { inner ->
                    if (inner.isSuccessful()) next.trySetResult(inner.getResult()) else next.trySetException(inner.getException())
                }
            } catch (e: Exception) {
                next.trySetException(e)
            }
        }
        return next.task
    }

    internal fun finish(value: Any?, failure: Exception?): Boolean {
        val toRun = synchronized(this) {
            // A second finish returns false and leaves the first outcome untouched, which is how
            // the first writer wins.
            if (complete) return false
            complete = true
            result = value
            exception = failure
            // Listeners are copied and cleared inside the lock and handed to their executors only
            // after it is released.
            ArrayList(listeners).also { listeners.clear() }
        }
        for ((executor, listener) in toRun) executor.execute { listener.onComplete(this) }
        return true
    }
}

/** The writing side of a [Task]: the first value or exception set wins. */
open class TaskSource {

    val task = Task()

    /**
     * A null value with no failure is a success with a null result.
     */
    fun trySetResult(value: Any?): Boolean = task.finish(value, null)

    fun trySetException(e: Exception): Boolean = task.finish(null, e)

    /** Sets the result; a source already complete is an error. */
    fun setResult(value: Any?) = check(trySetResult(value)) { "Task is already complete" }
}
