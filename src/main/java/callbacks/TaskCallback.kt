/*
 * Reports a connection attempt's outcome to the client; then ignores its argument and checks the
 * constructor's task.
 */
package callbacks

import app.dispatch.RealtimeClient
import tasks.Continuation
import tasks.Task

/** Kind 5: hands the outcome of [task] (opening the realtime connection) back to the client. */
class TaskCallback(val client: RealtimeClient, val task: Task, val kind: Int) : Continuation {
    override fun then(task: Task): Any? = client.onConnectionResult(this.task)
}
