/*
 * Runs a small demo of four jobs and prints what each left behind.
 */
package example

import app.dispatch.RealtimeClient
import app.dispatch.TaskRunnable
import callbacks.ValueCallback
import connection.ConnectionMonitor
import connection.ConnectionState
import core.AggregationResponse
import core.AggregationResult
import core.FieldValue
import dispatch.Dispatch
import installations.InstallationsClient
import io.flutter.plugins.firebase.functions.FunctionsCallbackAdapter
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import remote.Credentials
import remote.RemoteStore
import tasks.Tasks

/** Runs a few jobs through TaskRunnable, Dispatch and FunctionsCallbackAdapter and prints what came back. */
fun main() {
    // TaskRunnable kind 0: the realtime client fetches the installation's id and token, then connects with both.
    val executor = Executors.newSingleThreadScheduledExecutor()
    val installations = object : InstallationsClient {
        override fun fetchId() = Tasks.forResult("installation-7")
        override fun fetchToken() = Tasks.forResult("token-for-installation-7")
    }
    val client = RealtimeClient(installations, executor)
    TaskRunnable(client, 0).run()
    // Queues a no-op on the single thread and waits for it, so work queued earlier with no delay
    // has run before shutdown.
    executor.schedule({}, 0, TimeUnit.MILLISECONDS).get()
    executor.shutdown()
    // connection holds the id and token pair once openConnection has run.
    println("Realtime client connected with ${client.connection}, in progress: ${client.inProgress}")

    // TaskRunnable kind 25: a monitor in error that should reset goes back to Initial with OK.
    val monitor = ConnectionMonitor(ConnectionState.Error) { true }
    TaskRunnable(monitor, 25).run()
    // status stays null, and prints as null, until the monitor moves.
    println("Connection monitor state ${monitor.state}, status ${monitor.status?.code}")

    // Dispatch id 29: the callback gets the block's value while the flag is not set.
    Dispatch(AtomicBoolean(false), object : ValueCallback {
        // The value to expect here is 9 + 16 + 25 = 50, the block's sum of squares.
        override fun onValue(value: Any?) = println("Guarded block value $value")
        override fun onError(error: Throwable) = println("Guarded block error $error")
    }, { listOf(3, 4, 5).sumOf { it * it } }).run()

    // FunctionsCallbackAdapter.then, kind 1: aggregation fields come back under their aliases.
    val fields = mapOf("aggregate_0" to FieldValue(12L), "aggregate_1" to FieldValue(3.5))
    // Each key from the response maps to its alias, e.g. aggregate_0 to count.
    val aliases = hashMapOf("aggregate_0" to "count", "aggregate_1" to "average")
    // The token provider here does nothing when asked to invalidate.
    val adapter = FunctionsCallbackAdapter(RemoteStore(Credentials {}), aliases, 1)
    // then returns Any?, so the map type is asserted by an unchecked cast.
    @Suppress("UNCHECKED_CAST")
    val byAlias = adapter.then(Tasks.forResult(AggregationResponse(AggregationResult(fields)))) as Map<String, FieldValue>
    // mapValues unwraps each FieldValue to print the raw numbers, 12 and 3.5.
    println("Aggregation by alias " + byAlias.mapValues { it.value.value })
}
