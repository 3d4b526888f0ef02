/*
 * Runs a callable function off the caller's thread and reports back as an Outcome. call creates a
 * task source, listens on its task through the adapter, then hands a Dispatch of kind 25 to the
 * executor; completeCall settles a source from the callable, and deliverOutcome turns a finished
 * task into an Outcome.
 */
package io.flutter.plugins.firebase.functions

import callbacks.ResultCallback
import core.Logger
import dispatch.Dispatch
import java.util.concurrent.Executor
import results.Outcome
import tasks.Task
import tasks.TaskSource

/** Calls functions through [callable], which takes a call's arguments and returns its data. */
class FlutterFirebaseFunctionsPlugin(private val callable: (Map<*, *>) -> Any?) {

    /** Makes the call on [executor]; [callback] gets its data or its failure. */
    fun call(arguments: Map<*, *>, executor: Executor, callback: ResultCallback) {
        val source = TaskSource()
        source.task.addOnCompleteListener(executor, FunctionsCallbackAdapter(callback, this, 0))
        executor.execute(Dispatch(this, arguments, source, 25))
    }

    companion object {
        fun completeCall(plugin: FlutterFirebaseFunctionsPlugin, arguments: Map<*, *>, source: TaskSource) {
            try { source.setResult(plugin.callable(arguments)) } catch (e: Exception) { source.trySetException(e) }
        }

        /**
         * A failure becomes a Failure value, which Outcome.exceptionOrNull unwraps again.
         */
        fun deliverOutcome(callback: ResultCallback, plugin: FlutterFirebaseFunctionsPlugin, task: Task) =
            callback.invoke(Outcome(if (task.isSuccessful()) task.getResult() else Logger.createFailure(task.getException())))
    }
}
