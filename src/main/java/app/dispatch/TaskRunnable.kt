/*
 * Runs one of many unrelated jobs from a single Runnable. Each instance pairs a target object with
 * an integer kind, and run() casts the target to the type that kind expects before doing that job.
 * A few secondary constructors fix the kind for particular target types; other callers pass the
 * kind directly, so a target whose type does not match its kind fails with a ClassCastException
 * when run. Some jobs repost this same instance to continue later: the task-runner loop,
 * auto-scroll and playback polling. Kind 26 refreshes invalidation-tracker observers through
 * notifyObservers, which reads and clears the modification log through readInvalidatedIds inside a
 * transaction.
 */
package app.dispatch

import actionbar.ToolbarActionBar
import actions.PendingAction

import android.content.ComponentName
import android.content.ContentValues
import android.database.sqlite.SQLiteException
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.Window
import android.view.animation.AnimationUtils

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ConnectionSuspended
import androidx.lifecycle.LiveData
import androidx.media3.common.Player

import callbacks.TaskCallback

import com.google.android.gms.common.api.internal.ApiConnection
import com.google.android.gms.common.api.internal.ConnectionResultRelay
import com.google.android.gms.common.internal.Preconditions

import common.ConnectionResult
import concurrent.TaskLogger
import concurrent.TaskRunner
import connection.ConnectionMonitor
import connection.ConnectionState
import continuations.TaskContinuation
import events.EventHolder

import measurement.AlarmScheduler
import measurement.BackgroundTransition
import measurement.ClientConnection
import measurement.ClientTask
import measurement.ConfigStore
import measurement.ConnectivityChecker
import measurement.EventDatabase
import measurement.Flags
import measurement.ManagerTask
import measurement.MeasurementHost
import measurement.ServiceCall
import measurement.SessionStore
import measurement.UploadController
import measurement.UploadNotifier
import measurement.UploadParams
import measurement.UploadTask
import measurement.UploadTrigger

import menus.MenuBuilder
import playback.PlaybackController
import room.InvalidationTracker
import rpc.Status
import scroll.AutoScrollHelper
import signin.SignOutCallback
import state.SqlQuery
import state.StateEntries
import state.StateOwner
import tasks.CancelListenerEntry
import tasks.TaskSource
import tasks.Tasks

import transport.CallListener
import transport.InternalSubchannel
import transport.ReconnectTask
import transport.SubchannelTask

import ui.Refreshable
import ui.Updatable

import widget.DropDownListView

import java.io.IOException
import java.util.Date
import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Level

/**
 * target is typed Any; each branch of run() casts it, so kind decides both the job and the type
 * target must have.
 */
class TaskRunnable(val target : Any, val kind : Int) : Runnable {

    /**
     * The flag argument is not used; this constructor always selects kind 5.
     */
    constructor(targetIn : UploadTrigger, flag : Boolean) : this(targetIn, 5)

    constructor(targetIn : UploadController, params : UploadParams) : this(targetIn, 9)

    constructor(targetIn : ConnectionResultRelay) : this(targetIn, 15)

    constructor(targetIn : SignOutCallback) : this(targetIn, 14)

    /**
     * The type argument is not used; this constructor always selects kind 2, which only reads the
     * payload.
     */
    constructor(targetIn : PendingAction, type : Int) : this(target = targetIn, kind = 2)

    override fun run() {

        when (kind) {

            0 -> with (target as RealtimeClient) {

                var wasRun = false

                // The canConnect check and the setting of inProgress happen together under the
                // client's monitor; the nested synchronized re-enters the same lock.
                synchronized (this) {
                    wasRun = canConnect()
                    if (wasRun)
                        synchronized (this) { inProgress = true }
                }

                if (wasRun) {
                    val metadata = metadataStore.backoffMetadata()
                    val now = System.currentTimeMillis()

                    // While the stored backoff end is still in the future, no fetch happens and
                    // only a retry is scheduled. For example, a backoffEnd 30 s from now schedules
                    // a retry, while one already in the past goes on to fetch.
                    if (Date(now).before(metadata.backoffEnd))
                        scheduleRetry()
                    else {
                        val id = installations.fetchId()
                        val token = installations.fetchToken()
                        // The id and token requests run in parallel. The continuation receives
                        // both tasks and starts only after both finish, and TaskCallback kind 5
                        // runs once the continuation itself completes, all on the client's
                        // executor.
                        val continued = Tasks.whenAll(id, token)
                            .continueWithTask(
                                executor,
                                TaskContinuation(this, id, token, 1)
                            )
                        val pending = arrayOf(continued)
                        Tasks.whenAll(*pending).continueWith(executor, TaskCallback(this, continued, 5))
                    }
                }
            }

            1 -> with (target as LiveData<Any?>) {

                var data : Any?

                synchronized(mDataLock) {

                    // The pending value is taken and reset to NOT_SET together under mDataLock, so
                    // the slot is marked empty in the same step that reads it.
                    data = mPendingData
                    mPendingData = LiveData.NOT_SET

                }

                // The value is delivered outside the lock; LiveData's setValue must be called on
                // the main thread.
                setValue(data)

            }

            // only reads the payload
            2 -> with (target as PendingAction) { payload }

            3 -> with (target as StateOwner) {

                // The buffer is rewound to 0 and slot 24 is given the empty entry before that same
                // entry is applied to the owner.
                with (buffer) {
                    reset(0)
                    put(24, StateEntries.EMPTY)
                }
                applyEntry(StateEntries.EMPTY)

            }

            4 -> with (target as EventDatabase) {
                try {
                    // Passing null as the where clause updates every row, so each raw event's
                    // elapsed_time becomes 0.
                    val database = openDatabase()
                    val contentValues = ContentValues()
                    contentValues.put("elapsed_time", 0L)
                    database.update("raw_events", contentValues, null, null)
                } catch (e: SQLiteException) {
                    val logger = host.logger
                    MeasurementHost.requireStarted(logger)
                    logger.error.logArg(e, "Failed to remove elapsed times from raw events table")
                }
            }

            // This is the kind chosen by the UploadTrigger constructor; it delegates to the
            // controller's pending-work processing.
            5 -> {
                (target as UploadTrigger).controller.processPending()
            }

            // Reports the measurement service component as disconnected to the client, building
            // its name from the client's host context.
            6 -> with (target as ClientConnection) {
                client.handleDisconnect(
                    ComponentName(
                        client.host.context,
                        "com.google.android.gms.measurement.AppMeasurementService"
                    )
                )
            }

            7 -> with (target as ConnectionSuspended) {
                // The connection must be a ClientConnection. The follow-up work is not done here
                // but posted to the host worker as ClientTask kind 0, after confirming the worker
                // has started.
                val client = (connection as ClientConnection).client
                val worker = client.host.worker
                MeasurementHost.requireStarted(worker)
                worker.post(ClientTask(client, 0))
            }

            8 -> with (target as BackgroundTransition) {
                // The minimum upload latency defaults to 1000 ms and is replaced by the
                // per-package configured value only when the package is not in the allowed set.
                var latency = 1000L
                val tracker = source.tracker
                tracker.checkOnWorker()
                val measurementHost = tracker.host
                val logger = measurementHost.logger
                val context = measurementHost.context
                MeasurementHost.requireStarted(logger)
                logger.info.log("Application going to the background")
                val prefs = measurementHost.prefs
                MeasurementHost.requireCreated(prefs)
                // The backgrounded state is written to prefs and to the tracker before the session
                // is ended, app info is sent and an upload is scheduled.
                prefs.backgrounded.set(true)
                tracker.checkOnWorker()
                tracker.inBackground = true
                val config = measurementHost.config
                // Unless config says to skip it, the session tracker is updated with the
                // transition's elapsed time and its timer is cancelled.
                if (!config.shouldSkipSessionEnd()) {
                    val elapsed = elapsedMillis
                    val sessionTracker = tracker.sessionTracker
                    sessionTracker.update(elapsed, false, false)
                    sessionTracker.timer.cancel()
                }
                val timestamp = timestampMillis
                MeasurementHost.requireStarted(logger)
                logger.debug.logArg(timestamp, "Application backgrounded at: timestamp_millis")
                val manager = measurementHost.manager
                MeasurementHost.requireStarted(manager)
                manager.checkOnWorker()
                val managerHost = manager.host
                manager.checkInitialized()
                val client = managerHost.serviceClient()
                client.checkOnWorker()
                client.checkInitialized()
                // remote services below version 242600 get no app info here
                run sendAppInfo@{
                    if (client.isRemoteService()) {
                        val utils = client.host.utils
                        MeasurementHost.requireCreated(utils)
                        if (utils.serviceVersion() < 242600) return@sendAppInfo
                    }
                    val sender = managerHost.serviceClient()
                    sender.checkOnWorker()
                    sender.checkInitialized()
                    val appInfo = sender.createAppInfo(true)
                    sender.enqueue(ServiceCall(sender, appInfo, 2))
                }
                // A batch upload is scheduled only when the flag is enabled; for an allowed
                // package the latency stays at 1000 ms.
                if (config.isEnabled(null, Flags.BATCH_UPLOAD)) {
                    val utils = measurementHost.utils
                    MeasurementHost.requireCreated(utils)
                    if (!utils.isPackageAllowed(context.packageName, config.overrides)) {
                        latency = config.getLong(context.packageName, Flags.BATCH_UPLOAD_LATENCY)
                    }
                    MeasurementHost.requireStarted(logger)
                    logger.verbose.logArg(latency, "[sgtm] Scheduling batch upload with minimum latency in millis")
                    MeasurementHost.requireStarted(measurementHost.uploadScheduler)
                    measurementHost.uploadScheduler.schedule(latency)
                }
            }

            9 -> with (target as UploadController) {
                worker().checkOnWorker()
                notifier = UploadNotifier(this)
                // Each component is created with this controller and initialized before being
                // stored, in a fixed order. The registered and initialized counters are compared
                // afterwards, and a mismatch is only logged with both counts while startup
                // continues.
                EventDatabase(this).also { it.initialize(); database = it }
                val source = configSource
                val uploadConfig = config()
                Preconditions.checkNotNull(source)
                uploadConfig.configSource = source
                SessionStore(this).also { it.initialize(); sessionStore = it }
                ConfigStore(this).also { it.initialize(); configStore = it }
                ConnectivityChecker(this, 1).also { it.initialize(); connectivity = it }
                AlarmScheduler(this).also { it.initialize(); alarmScheduler = it }
                trigger = UploadTrigger(this)
                if (componentsRegistered != componentsInitialized)
                    logger().error.logArgs(componentsRegistered, componentsInitialized, "Not all upload components initialized")

                // initialized is set only after every component exists and before the database is
                // prepared.
                initialized.set(true)
                logger().verbose.log("UploadController is now fully initialized")

                worker().checkOnWorker()
                val preparedDatabase = database
                MeasurementHost.requireStarted(preparedDatabase)
                preparedDatabase.prepare()
                val eventDatabase = database
                MeasurementHost.requireStarted(eventDatabase)
                eventDatabase.checkOnWorker()
                eventDatabase.checkInitialized()
                if (eventDatabase.databaseExists()) {
                    val maxAge = Flags.TRIGGER_URI_MAX_AGE
                    // A maximum age of 0 turns off the stale trigger URI cleanup.
                    if ((maxAge.get(null) as Long) != 0L) {
                        val sqlDatabase = eventDatabase.openDatabase()
                        val eventHost = eventDatabase.host
                        // Rows whose timestamp differs from now by more than the maximum age, in
                        // either direction, are deleted. For example, with now at 10000 and max
                        // age 3000, a row at 6000 (difference 4000) is removed and a row at 8000
                        // stays.
                        val deleted = sqlDatabase.delete(
                            "trigger_uris",
                            "abs(timestamp_millis - ?) > cast(? as integer)",
                            arrayOf(
                                System.currentTimeMillis().toString(),
                                maxAge.get(null).toString()
                            )
                        )
                        if (deleted > 0) {
                            val logger = eventHost.logger
                            MeasurementHost.requireStarted(logger)
                            logger.verbose.logArg(deleted, "Deleted stale trigger uris. rowsDeleted")
                        }
                    }
                }
                // The first open time is recorded only once, while the stored value is still 0.
                if (sessionStore.firstOpenTime.get() == 0L) {
                    val firstOpenTime = sessionStore.firstOpenTime
                    firstOpenTime.set(System.currentTimeMillis())
                }

                // Pending work is processed last, once every component above is ready; kind 5
                // reaches the same method through the trigger.
                processPending()

            }

            10 -> with ((target as UploadTask).host) {
                MeasurementHost.requireStarted(uploadScheduler)
                // The delay flag is read with a null argument and cast to Long before the batch
                // upload is scheduled.
                uploadScheduler.schedule(Flags.BATCH_UPLOAD_DELAY.get(null) as Long)
            }

            11 -> with (target as MeasurementHost) {

                val measurementUtils = utils
                val appManager = manager
                MeasurementHost.requireCreated(measurementUtils)
                measurementUtils.checkOnWorker()
                // Only an eligibility of exactly 1 proceeds. Any earlier active task is cancelled
                // before a new ManagerTask kind 3 starts on a fresh thread.
                if (measurementUtils.triggerEligibility() == 1L) {
                    MeasurementHost.requireStarted(appManager)
                    appManager.checkOnWorker()
                    appManager.activeTask?.cancel()
                    MeasurementHost.requireStarted(appManager)
                    Thread(ManagerTask(appManager, 3)).start()
                } else {
                    MeasurementHost.requireStarted(logger)
                    logger.warning.log("registerTrigger called but app not eligible")
                }

            }

            // Runs tasks one after another on the current thread until awaitTaskToRun, called
            // under the runner's lock, returns null, which ends the loop.
            12 -> while (true) {
                val runner = target as TaskRunner
                val task = synchronized (runner) { runner.awaitTaskToRun() } ?: return
                val queue = task.queue!!
                // Timing is measured only when FINE logging is enabled; otherwise startNanos is -1
                // and is never read.
                val loggable = TaskRunner.logger.isLoggable(Level.FINE)
                val startNanos : Long
                if (loggable) {
                    startNanos = System.nanoTime()
                    TaskLogger.log(task, queue, "starting")
                } else {
                    startNanos = -1L
                }
                try {
                    TaskRunner.runTask(runner, task)
                } catch (e: Throwable) {
                    // The same runnable is resubmitted to the executor before the throwable is
                    // rethrown, so the queue keeps draining while this thread leaves the loop. The
                    // finally block still logs the failed run's duration.
                    try {
                        // hand the loop to another thread before failing
                        (runner.backend.executor as ThreadPoolExecutor).execute(this)
                        throw e
                    } finally {
                        if (loggable) {
                            TaskLogger.log(task, queue, "failed a run in " + TaskLogger.formatDuration(System.nanoTime() - startNanos))
                        }
                    }
                }
                if (loggable) {
                    TaskLogger.log(task, queue, "finished run in " + TaskLogger.formatDuration(System.nanoTime() - startNanos))
                }
            }

            13 -> (target as ApiConnection).connect()

            // The disconnect reason names the client's runtime class; for a client class X the
            // message reads "X disconnecting because it was signed out."
            14 -> with(((target as SignOutCallback).owner as ApiConnection)) {
                client.javaClass.name.let { name -> client.disconnect("$name disconnecting because it was signed out.") }
            }

            // Delivers a fixed ConnectionResult with code 4 and no further data to the relay's
            // callback.
            15 -> with(target as ConnectionResultRelay) { callback.onConnectionResult(ConnectionResult(4, null, null)) }

            // trySetException returns true only when this call completed the source, so the
            // warning is logged only if nothing had completed it before the timeout.
            16 -> with((target as TaskSource).trySetException(IOException("TIMEOUT"))) {
                if (this) Log.w("Rpc", "No response")
            }

            17 -> {
                (target as Refreshable).refresh()
            }

            18 -> {
                (target as Updatable).update()
            }

            19 -> {
                val entry = target as CancelListenerEntry
                // The listener is read and invoked while holding the entry's lock; a null listener
                // means nothing is called.
                synchronized (entry.lock) { entry.listener?.onCanceled() }
            }

            // Rebuilds the options menu. Item-change dispatch is paused while the menu is cleared
            // and refilled, and it is restarted in finally even if a callback throws; a menu that
            // is not a MenuBuilder skips both steps.
            20 -> with(target as ToolbarActionBar) {
                val callback = windowCallback
                val menu = obtainMenu()
                val menuBuilder = menu as? MenuBuilder
                menuBuilder?.stopDispatchingItemsChanged()
                try {
                    menu.clear()
                    // If either callback returns false, the menu is cleared and left empty.
                    // onPreparePanel is not called when onCreatePanelMenu has already returned
                    // false.
                    val rejected = !(callback.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)) || !(callback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu))
                    if (rejected) menu.clear()
                } finally {
                    menuBuilder?.startDispatchingItemsChanged()
                }
            }

            // Runs one frame of list auto-scroll and reposts itself while animating stays true.
            21 -> with(target as AutoScrollHelper) {
                val view = targetView
                val scroller = clampedScroller
                if (animating) {
                    // On the first frame after a start, the scroller clock is set to now, stopTime
                    // -1 marks it as not yet stopping, and deltaTime starts at now.
                    if (needsReset) {
                        needsReset = false
                        val start = AnimationUtils.currentAnimationTimeMillis()
                        scroller.startTime = start
                        scroller.stopTime = -1L
                        scroller.deltaTime = start
                        scroller.stopValue = .5f
                    }

                    // && binds tighter than ||. Animation ends when a stop time is set and its
                    // ramp-down has fully elapsed, or when shouldAnimate() returns false. For
                    // example, stopTime 1000 with rampDown 500 ends on the first frame after time
                    // 1500.
                    if (scroller.stopTime > 0 &&
                        AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDown ||
                        !shouldAnimate()
                    ) { animating = false }
                    else {
                        // A single ACTION_CANCEL event at 0,0 is sent to the view after
                        // needsCancel is set, and is then recycled.
                        if (needsCancel) {
                            needsCancel = false
                            val uptimeMillis = SystemClock.uptimeMillis()
                            val obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0)
                            view.onTouchEvent(obtain)
                            obtain.recycle()
                        }
                        // A zero deltaTime means no start time was ever recorded for the scroller.
                        if (scroller.deltaTime == 0L) {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }
                        val elapsed = AnimationUtils.currentAnimationTimeMillis()
                        val x = scroller.getValueAt(elapsed)
                        val millis = elapsed - scroller.deltaTime
                        scroller.deltaTime = elapsed

                        // The factor 4x − 4x² peaks at 1 when x = 0.5 and is 0 at x = 0 and x = 1.
                        // For example, x = 0.5 with 16 ms elapsed and velocityY 2 gives dx = 32,
                        // while x = 0.25 gives a factor of 0.75 and dx = 24.
                        val dx = (millis * ((x * 4.0f) + (-4.0f * x * x)) * scroller.velocityY).toInt()
                        listTarget.scrollListBy(dx)
                        // Posting this same runnable for the next frame keeps scrolling going;
                        // once it is no longer posted, scrolling stops.
                        view.postOnAnimation(this@TaskRunnable)
                    }
                }
            }

            22 -> {

                with(target as PlaybackController) {

                    // With a player present, a change in buffered position fires the callback. The
                    // runnable then reposts itself every 200 ms while buffering, 500 ms while
                    // ready and playing, and 1000 ms while ready but paused. In any other state,
                    // or with no player, it is not reposted and polling stops.
                    player?. also { current ->

                        if (current.bufferedPosition != lastBufferedPosition) { onBufferedPositionChanged() }

                        when (player!!.playbackState) {
                            Player.STATE_BUFFERING -> { handler.postDelayed(this@TaskRunnable, 200) }
                            Player.STATE_READY     -> {
                                if (player!!.playWhenReady) { handler.postDelayed(this@TaskRunnable, 500) }
                                else { handler.postDelayed(this@TaskRunnable, 1000) }
                            }
                        }
                    }
                }

            }

            23 -> with (target as DropDownListView) {

                // The pending hover runnable reference is cleared before the drawable state is
                // refreshed.
                resolveHoverRunnable = null
                drawableStateChanged()

            }

            24    -> with (target as Toolbar) { showOverflowMenu() }

            25 -> {
                with (target as ConnectionMonitor) {
                    // Only when shouldReset reports true is the monitor moved back to Initial with
                    // an OK status.
                    if (this.shouldReset() == true) {
                        this.moveTo(ConnectionState.Initial, Status.OK)
                    }
                }
            }

            26 -> { notifyObservers() }

            27 -> { (target as ReconnectTask).owner.reconnect() }

            28 -> { ((target as EventHolder).listener as CallListener).onReady() }

            else -> with ((target as SubchannelTask).subchannel as InternalSubchannel) {
                val transport = activeTransport
                // Both transport fields are cleared before the previously active transport is shut
                // down with an UNAVAILABLE status that describes the address change.
                pendingTransport = null
                activeTransport = null
                transport.shutdown(
                    Status.UNAVAILABLE.withDescription(
                    "InternalSubchannel closed transport due to address change"
                    )
                )
            }

        }

    }

    /**
     * Runs one invalidation pass for the tracker in target. It reads the invalidated table ids
     * under the database's read lock and, if any were found, passes that same set to every
     * registered observer.
     */
    private fun notifyObservers() {

        val lock = (target as InvalidationTracker).database.readWriteLock.readLock()
        // The read lock is released in finally on every path, including the early returns inside
        // the try.
        lock.lock()

        val invalidatedTables : Set<Int> = try {
            // compareAndSet clears pendingRefresh, so each request is handled by a single pass. If
            // the flag was already false, or the tracker is not initialized, nothing is read.
            if (!target.ensureInitialized() || !target.pendingRefresh.compareAndSet(true, false)) { return }

            // If a transaction is already open, the pass returns without reading. Otherwise the
            // read and cleanup run in a new transaction that is marked successful only after
            // readInvalidatedIds returns, so a throw there rolls back the cleanup.
            if (!target.database.openHelper().writableDatabase.inTransaction()) {
                val writableDatabase = target.database.openHelper().writableDatabase
                writableDatabase.beginTransaction()
                try {
                    readInvalidatedIds().also { writableDatabase.setTransactionSuccessful() }
                } finally {
                    writableDatabase.endTransaction()
                }
            } else return
        } catch (e: IllegalStateException) {
            // A closed or failing database is logged and treated as having no invalidations, so
            // observers are not called.
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
            emptySet()
        } catch (e: SQLiteException) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
            emptySet()
        } finally { lock.unlock() }

        // Observers are notified after the lock is released, iterating under the observer map's
        // monitor.
        if (invalidatedTables.isNotEmpty()) {
            val observerMap = target.observerMap
            synchronized(observerMap) { for ((_, value) in observerMap) value.onTablesInvalidated(invalidatedTables) }
        }
    }

    /**
     * Collects the first column of each log row flagged invalidated = 1. If any row was found, it
     * runs the tracker's cleanup statement once; with no rows it returns an empty set and leaves
     * the log untouched.
     */
    fun readInvalidatedIds(): Set<Int> {

        val invalidatedTables = buildSet {
            (target as InvalidationTracker).database.query(SqlQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;", 9)).use { invalidatedTableIds ->
                while (invalidatedTableIds.moveToNext()) add(invalidatedTableIds.getInt(0))
            }
        }

        // A non-empty result with no cleanup statement throws IllegalStateException.
        // notifyObservers catches and logs it and uses an empty set after the transaction rolls
        // back.
        if (invalidatedTables.isNotEmpty() && (target as InvalidationTracker).cleanupStatement == null) throw IllegalStateException("Required value was null.")

        if (invalidatedTables.isNotEmpty()) {
            val statement = requireNotNull((target as InvalidationTracker).cleanupStatement)
            statement.execute()
        }

        return invalidatedTables
    }

}
