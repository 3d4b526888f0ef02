/*
 * Opens the realtime connection once the installation id and token tasks are done.
 */
package continuations

import app.dispatch.RealtimeClient
import tasks.Continuation
import tasks.Task

/** Kind 1: once [id] and [token] are fetched, opens the client's realtime connection with both. */
class TaskContinuation(val client: RealtimeClient, val id: Task, val token: Task, val kind: Int) : Continuation {
    override fun then(task: Task): Any? {
        // A failed gating task rethrows its error, so no connection is opened.
        if (!task.isSuccessful()) throw task.getException()
        return client.openConnection(id.getResult(), token.getResult())
    }
}
