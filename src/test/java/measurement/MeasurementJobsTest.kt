/*
 * Runs measurement jobs, each a TaskRunnable built from a target object and a kind argument,
 * against a started MeasurementHost under Robolectric. The tests check resetting raw event times,
 * running pending work, dropping service connections, backgrounding that ends sessions and
 * schedules uploads, start-up initialization with trigger-uri cleanup, batch-upload scheduling and
 * trigger registration. Jobs that post to the host's worker go through onWorker; the rest run on
 * the test thread. JUnit makes a new instance per test, so host, controller and client never carry
 * state between tests.
 */
package measurement

import android.content.ComponentName
import android.content.ContentValues
import androidx.core.app.ConnectionSuspended
import app.dispatch.TaskRunnable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timerTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeasurementJobsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val host = MeasurementHost(context).apply { start() }
    private val controller = UploadController(host)
    private val client = host.serviceClient()
    private val day = 86400000L

    /** Runs [task] on the worker, as the program does, and waits until what it posted has run too. */
    private fun onWorker(task: Runnable) {
        // The empty Runnable posted second can finish only after work queued before it, including
        // what the task posted, as long as the worker runs posts in order; a job stuck past 5
        // seconds makes get throw a TimeoutException.
        for (t in listOf(task, Runnable {})) FutureTask(t, null).also { host.worker.post(it) }.get(5, TimeUnit.SECONDS)
    }

    private fun background(tracker: LifecycleTracker) = onWorker(TaskRunnable(BackgroundTransition(ActivityMonitor(tracker), 5000L, 123L), 8))

    @Test fun t4ResetsElapsedTimesAndLogsDatabaseErrors() {
        val database = EventDatabase(controller)
        val db = database.openDatabase()
        for (elapsed in listOf(50L, 70L)) db.insert("raw_events", null, ContentValues().apply { put("elapsed_time", elapsed) })
        // Kind 4 zeroes elapsed_time in every raw_events row but keeps the rows: 50 and 70 become
        // a sum of 0 over 2 rows.
        TaskRunnable(database, 4).run()
        db.rawQuery("SELECT count(*), sum(elapsed_time) FROM raw_events", null).use {
            it.moveToFirst()
            assertEquals(2 to 0L, it.getInt(0) to it.getLong(1))
        }
        db.execSQL("DROP TABLE raw_events")
        // With the table gone the job does not throw; it logs exactly one error instead.
        TaskRunnable(database, 4).run()
        assertTrue(host.logger.error.logged.single().startsWith("Failed to remove elapsed times from raw events table: "))
    }

    @Test fun t5TriggerProcessesPendingWork() {
        var ran = false
        controller.pending += Runnable { ran = true }
        onWorker(TaskRunnable(UploadTrigger(controller), true))
        assertTrue(ran && controller.pending.isEmpty())
    }

    @Test fun t6LostConnectionDisconnectsTheMeasurementService() {
        client.service = ComponentName(context, "com.google.android.gms.measurement.AppMeasurementService")
        onWorker(TaskRunnable(ClientConnection(client), 6))
        assertNull(client.service)
    }

    @Test fun t7SuspendedConnectionRunsClientTaskOnWorker() {
        client.service = ComponentName(context, "Service")
        onWorker(TaskRunnable(ConnectionSuspended(ClientConnection(client)), 7))
        assertNull(client.service)
    }

    @Test fun t8BackgroundEndsSessionSendsAppInfoAndSchedulesUpload() {
        val tracker = LifecycleTracker(host)
        host.config.values["batch_upload"] = true
        host.config.overrides = setOf(context.packageName)
        background(tracker)
        assertTrue(host.prefs.store.getBoolean("backgrounded", false) && tracker.inBackground)
        assertEquals(5000L, tracker.sessionTracker.engagedMillis)
        // java.util.Timer throws IllegalStateException once cancelled, so this shows backgrounding
        // cancelled the session timer.
        assertThrows(IllegalStateException::class.java) { tracker.sessionTracker.timer.schedule(timerTask {}, day) }
        assertEquals(listOf(AppInfo(context.packageName, true)), client.sent)
        assertEquals(1000L, host.uploadScheduler.latency)
    }

    @Test fun t8SkipsSessionEndOldRemoteServiceAndUsesLatencyOfDisallowedPackage() {
        val tracker = LifecycleTracker(host)
        host.config.apply { values["batch_upload"] = true; values["batch_upload_latency"] = 7000L; skipSessionEnd = true }
        client.remoteService = true
        host.utils.remoteVersion = 242599
        background(tracker)
        assertEquals(0L, tracker.sessionTracker.engagedMillis)
        tracker.sessionTracker.timer.schedule(timerTask {}, day)
        assertEquals(emptyList<AppInfo>(), client.sent)
        // The configured 7000 ms applies here, not the 1000 ms seen when the package is listed in
        // overrides.
        assertEquals(7000L, host.uploadScheduler.latency)
        // Nothing was sent at remote version 242599 and one AppInfo is sent at 242600, so the
        // cut-off lies between these two values.
        host.utils.remoteVersion = 242600
        background(tracker)
        assertEquals(1, client.sent.size)
    }

    @Test fun t9StartsComponentsCleansTriggerUrisAndProcessesPending() {
        val now = System.currentTimeMillis()
        val setup = EventDatabase(UploadController(host)).openDatabase()
        // Ages of two days, minus two days and half a day; only the half-day row survives, so both
        // the two-day-old row and the future-stamped row are deleted.
        for (age in listOf(2 * day, -2 * day, day / 2)) setup.insert("trigger_uris", null, ContentValues().apply { put("timestamp_millis", now - age) })
        var ranInitialized = false
        // Reads initialized while the pending work runs, showing the job sets the flag before
        // draining pending.
        controller.pending += Runnable { ranInitialized = controller.initialized.get() }
        onWorker(TaskRunnable(controller, UploadParams()))
        with(controller) {
            assertTrue(listOf(database, sessionStore, configStore, connectivity, alarmScheduler).all { it.initialized })
            assertTrue(ranInitialized && host.logger.error.logged.isEmpty())
            assertEquals(listOf("UploadController is now fully initialized", "Deleted stale trigger uris. rowsDeleted: 2"), host.logger.verbose.logged)
            database.openDatabase().rawQuery("SELECT timestamp_millis FROM trigger_uris", null).use {
                assertEquals(1, it.count)
                it.moveToFirst()
                assertEquals(now - day / 2, it.getLong(0))
            }
            assertTrue(sessionStore.firstOpenTime.get() >= now)
            sessionStore.firstOpenTime.set(123L)
        }
        // A second run keeps a first open time that is already set, so 123 stays.
        onWorker(TaskRunnable(controller, UploadParams()))
        assertEquals(123L, controller.sessionStore.firstOpenTime.get())
    }

    @Test fun t10SchedulesBatchUploadAfterDelay() {
        TaskRunnable(UploadTask(host), 10).run()
        assertEquals(Flags.BATCH_UPLOAD_DELAY.get(null), host.uploadScheduler.latency)
        // On a host that was never started the same job throws.
        assertThrows(IllegalStateException::class.java) { TaskRunnable(UploadTask(MeasurementHost(context)), 10).run() }
    }

    @Test fun t11EligibleAppRestartsManagerTaskIneligibleOnlyWarns() {
        val old = ManagerTask(host.manager, 3).also { host.manager.activeTask = it }
        onWorker(TaskRunnable(host, 11))
        assertFalse(old.cancelled)
        assertEquals("registerTrigger called but app not eligible", host.logger.warning.logged.single())
        host.utils.eligibility = 1L
        onWorker(TaskRunnable(host, 11))
        assertTrue(old.cancelled)
        // The replacement may appear later, so this polls up to 500 times, 10 ms apart, about 5
        // seconds, for activeTask to change.
        repeat(500) { if (host.manager.activeTask === old) Thread.sleep(10) }
        assertEquals(3, host.manager.activeTask!!.kind)
    }
}
