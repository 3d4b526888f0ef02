/*
 * Connects to realtime config updates and, after a failure, schedules another try once the backoff
 * window ends, using up one of a fixed number of attempts. The backoff end comes from
 * metadataStore, while inProgress, attemptsLeft and connection are the state that canConnect and
 * the retry path share.
 */
package app.dispatch

import installations.InstallationsClient
import java.util.Date
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import tasks.Task
import tasks.Tasks

/** When the realtime client may next try to connect. */
class BackoffMetadata(val backoffEnd: Date)

/** Keeps the realtime client's backoff state. */
class RealtimeMetadataStore(var backoff: BackoffMetadata = BackoffMetadata(Date(0))) {
    fun backoffMetadata(): BackoffMetadata = backoff
}

/**
 * Opens a realtime connection for config updates with the installation's id and token (run through
 * TaskRunnable kind 0). Each try that fails or falls in the backoff window uses up one of [attemptsLeft];
 * inProgress stays true while a connection is being opened or is open.
 */
class RealtimeClient(
    val installations: InstallationsClient,
    val executor: ScheduledExecutorService,
    val metadataStore: RealtimeMetadataStore = RealtimeMetadataStore(),
    var attemptsLeft: Int = 8,
) {
    @Volatile var inProgress = false
    /** The installation id and token of the open connection, or null. */
    @Volatile var connection: Pair<Any?, Any?>? = null

    /**
     * Both must hold: no open or opening connection, and at least one attempt left.
     */
    fun canConnect(): Boolean = !inProgress && attemptsLeft > 0

    /** Runs kind 0 again once the backoff window has passed, while attempts are left. */
    @Synchronized fun scheduleRetry() {
        inProgress = false
        // Decrements before testing: with 1 attempt left, a failure leaves 0 and schedules
        // nothing.
        if (--attemptsLeft > 0) {
            // A backoff end already past gives a negative wait, clamped to 0 below; the default
            // end at epoch 0 retries at once.
            val wait = metadataStore.backoffMetadata().backoffEnd.time - System.currentTimeMillis()
            executor.schedule(TaskRunnable(this, 0), maxOf(wait, 0), TimeUnit.MILLISECONDS)
        }
    }

    fun openConnection(id: Any?, token: Any?): Task = Tasks.forResult(null).also { connection = id to token }

    /** Takes the outcome of opening the connection; a failure leads to a retry. */
    fun onConnectionResult(task: Task) { if (!task.isSuccessful()) scheduleRetry() }
}
