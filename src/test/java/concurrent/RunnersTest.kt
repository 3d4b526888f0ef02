/*
 * Checks TaskRunnable jobs, picked by number, against small fakes. They cover state reset, queue
 * draining with logging, connect and sign-out, connection state reset, reconnect, readiness and
 * subchannel teardown. Each test builds the receiver, runs one job and then asserts the visible
 * effect on that receiver. Only the queue test uses real threads. It waits for its executor to
 * terminate before it checks the result.
 */
package concurrent

import actions.PendingAction
import app.dispatch.TaskRunnable
import com.google.android.gms.common.api.internal.ApiClient
import com.google.android.gms.common.api.internal.ApiConnection
import com.google.android.gms.common.api.internal.ConnectionResultRelay
import connection.ConnectionMonitor
import connection.ConnectionState
import events.EventHolder
import io.grpc.Status
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import signin.SignOutCallback
import state.StateEntries
import state.StateOwner
import transport.InternalSubchannel
import transport.ReconnectTask
import transport.SubchannelTask

class RunnersTest {

    /**
     * Passes as long as job 0 runs on the action without throwing; there is no assertion.
     */
    @Test fun t2ReadsPayload() = TaskRunnable(PendingAction("p"), 0).run()

    @Test fun t3ResetsBufferAndAppliesEmpty() {
        // Two slots are filled first so the test can see them discarded: afterwards only key 24
        // remains, holding StateEntries.EMPTY, which is also the applied entry.
        val owner = StateOwner().apply { buffer.put(3, "x"); buffer.put(30, "y") }
        TaskRunnable(owner, 3).run()
        assertEquals(mapOf(24 to StateEntries.EMPTY), owner.buffer.entries)
        assertSame(StateEntries.EMPTY, owner.entry)
    }

    @Test fun t12DrainsHandsOnAfterErrorAndLogs() {
        // One worker thread, so the queued tasks run one at a time.
        val executor = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
        val runner = TaskRunner(RunnerBackend(executor))
        val ran = StringBuffer()
        val logged = StringBuffer()
        // All three tasks share queue q, so they must run in the order they were scheduled.
        val queue = TaskQueue("q")
        runner.schedule(QueuedTask("a", queue) { ran.append("a") })
        runner.schedule(QueuedTask("b", queue) { error("boom") })
        runner.schedule(QueuedTask("c", queue) { ran.append("c") })
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.append(record.message).append('\n') }
            override fun flush() {}
            override fun close() {}
        }
        // The starting and finished lines only reach the handler at FINE; the finally block
        // removes the handler and resets the level so other tests see the logger as before.
        TaskRunner.logger.level = Level.FINE
        TaskRunner.logger.addHandler(handler)
        try {
            // Task b's error reaches the caller of job 12, yet c still runs afterwards on the
            // executor, which is why the test waits for termination before checking ran.
            assertEquals("boom", assertThrows(IllegalStateException::class.java) { TaskRunnable(runner, 12).run() }.message)
            executor.shutdown()
            assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        } finally {
            TaskRunner.logger.removeHandler(handler)
            TaskRunner.logger.level = null
        }
        assertEquals("ac", ran.toString())
        // Once the queue is drained, nothing is left to run and the answer is null.
        assertEquals(null, runner.awaitTaskToRun())
        val lines = logged.toString()
        // Durations print in µs, ms or s, and a's finished line directly follows its starting
        // line.
        assertTrue(lines, Regex("q starting: a\n[^\n]*q finished run in \\d+ (µs|ms|s): a\n").containsMatchIn(lines))
        assertTrue(lines, Regex("q failed a run in \\d+ (µs|ms|s): b").containsMatchIn(lines))
        // c must log its finished line after its starting line, even though it ran after the
        // failure.
        assertTrue(lines, "q finished run in" in lines.substringAfter("starting: c"))
    }

    @Test fun t13ConnectsAndT14DisconnectsOnSignOut() {
        val connection = ApiConnection(ApiClient())
        TaskRunnable(connection, 13).run()
        assertTrue(connection.client.connected)
        // SignOutCallback goes through the one-argument TaskRunnable form, which disconnects with
        // a reason that names the client class.
        TaskRunnable(SignOutCallback(connection)).run()
        assertEquals(false, connection.client.connected)
        assertEquals("${ApiClient::class.java.name} disconnecting because it was signed out.", connection.client.disconnectReason)
    }

    @Test fun t15GivesCode4() {
        var code = 0
        // The relay is handed a connection result whose code is 4.
        TaskRunnable(ConnectionResultRelay { code = it.code }).run()
        assertEquals(4, code)
    }

    @Test fun t25ResetsOnlyWhenTrue() {
        // null and false both leave Error with no status; only true resets to Initial with Status
        // OK.
        for (answer in listOf(null, false, true)) {
            val monitor = ConnectionMonitor(ConnectionState.Error) { answer }
            TaskRunnable(monitor, 25).run()
            assertEquals(if (answer == true) ConnectionState.Initial else ConnectionState.Error, monitor.state)
            assertEquals(if (answer == true) Status.OK else null, monitor.status)
        }
    }

    @Test fun t27ReconnectsAndT28Ready() {
        var calls = ""
        TaskRunnable(ReconnectTask { calls += "r" }, 27).run()
        // The order ro shows job 27's reconnect ran before job 28's onReady.
        TaskRunnable(EventHolder(transport.CallListener { calls += "o" }), 28).run()
        assertEquals("ro", calls)
    }

    @Test fun t29DropsTransportsAndShutsActiveDown() {
        var status: Status? = null
        // Shutting down the pending transport would throw, so only the active one may be shut
        // down, though both references are cleared.
        val subchannel = InternalSubchannel({ status = it }, { error("pending shut down") })
        TaskRunnable(SubchannelTask(subchannel), 29).run()
        assertNull(subchannel.activeTransport)
        assertNull(subchannel.pendingTransport)
        assertEquals(Status.Code.UNAVAILABLE, status!!.code)
        assertEquals("InternalSubchannel closed transport due to address change", status!!.description)
    }
}
