/*
 * Exercises TaskRunnable job 0 on RealtimeClient and job 19 on a cancel listener entry, and in a
 * Robolectric class, job 16 on task sources. A one-thread scheduled executor runs the client's
 * asynchronous steps. drain blocks on that executor so chained steps have finished before the
 * asserts run. stop shuts the executor down after each test so its thread does not outlive the
 * test.
 */
package app.dispatch

import installations.InstallationsClient
import java.io.IOException
import java.util.Date
import java.util.concurrent.ScheduledThreadPoolExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import tasks.CancelListenerEntry
import tasks.Task
import tasks.TaskSource
import tasks.Tasks

class TaskJobsTest {

    /**
     * One worker thread, so submitted work runs strictly in order; drain depends on that to know
     * earlier steps are done.
     */
    private val executor = ScheduledThreadPoolExecutor(1)

    /**
     * fetchId answers id at once and counts its calls; fetchToken always hands back the task given
     * to the constructor.
     */
    private class Installations(val token: Task) : InstallationsClient {
        var fetches = 0
        override fun fetchId(): Task = Tasks.forResult("id").also { fetches++ }
        override fun fetchToken(): Task = token
    }

    /** Lets every step the executor has queued, and the steps those queue, run. */
    private fun drain() = repeat(20) { executor.submit {}.get() }

    @After fun stop() { executor.shutdownNow() }

    @Test fun realtimeClientConnectsWithIdAndToken() {
        val client = RealtimeClient(Installations(Tasks.forResult("token")), executor)
        TaskRunnable(client, 0).run()
        drain()
        assertEquals("id" to "token", client.connection)
        assertTrue(client.inProgress)
    }

    @Test fun realtimeClientInBackoffOnlySchedulesRetry() {
        val installations = Installations(Tasks.forResult("token"))
        // The backoff ends an hour from now (3,600,000 ms), so the run must not fetch anything and
        // may only queue one retry.
        val store = RealtimeMetadataStore(BackoffMetadata(Date(System.currentTimeMillis() + 3_600_000)))
        val client = RealtimeClient(installations, executor, store)
        TaskRunnable(client, 0).run()
        assertEquals(0, installations.fetches)
        // The queue holds that single retry and nothing else.
        assertEquals(1, executor.queue.size)
        assertFalse(client.inProgress)
    }

    @Test fun realtimeClientRetriesFailuresUntilRefused() {
        val failed = TaskSource().apply { trySetException(IOException("offline")) }.task
        val installations = Installations(failed)
        // Every token fetch fails, so with two attempts the client fetches the id twice and then
        // stops trying.
        val client = RealtimeClient(installations, executor, attemptsLeft = 2)
        TaskRunnable(client, 0).run()
        drain()
        assertEquals(2, installations.fetches)
        assertNull(client.connection)
        assertFalse(client.canConnect())
        // A run after the client has refused adds no fetch and leaves it idle.
        TaskRunnable(client, 0).run()
        assertEquals(2, installations.fetches)
        assertFalse(client.inProgress)
    }

    @Test fun cancelListenerRunsUnderLockAndNullIsSkipped() {
        var heldLock = false
        lateinit var entry: CancelListenerEntry
        // The listener records whether it runs while the entry's lock is held; lateinit lets the
        // lambda reach the entry it belongs to.
        entry = CancelListenerEntry { heldLock = Thread.holdsLock(entry.lock) }
        TaskRunnable(entry, 19).run()
        assertTrue(heldLock)
        // A null listener must be skipped without throwing.
        TaskRunnable(CancelListenerEntry(null), 19).run()
    }
}

/**
 * Robolectric backs the Android log, so ShadowLog can count entries under the Rpc tag.
 */
@RunWith(RobolectricTestRunner::class)
class TaskJobsLogTest {

    @Test fun timeoutFailsPendingSourceOnceAndLeavesCompleteOne() {
        val pending = TaskSource()
        TaskRunnable(pending, 16).run()
        // The second run finds the source already failed, so the single log line shows the timeout
        // is reported only once.
        TaskRunnable(pending, 16).run()
        assertEquals("TIMEOUT", (pending.task.getException() as IOException).message)
        assertEquals(1, ShadowLog.getLogsForTag("Rpc").size)
        val done = TaskSource().apply { trySetResult("ok") }
        // A source that is already complete keeps its result and adds no log line.
        TaskRunnable(done, 16).run()
        assertEquals("ok", done.task.getResult())
        assertEquals(1, ShadowLog.getLogsForTag("Rpc").size)
    }
}
