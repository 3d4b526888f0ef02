/*
 * Tests FunctionsCallbackAdapter, whose constructor takes two objects, usually followed by an int,
 * and which does a different job for each pairing. The jobs are reading a batch of stored events,
 * deleting events or recording drops, reading app version values, mapping aggregation results or
 * sending a call, running a callback on an executor, and answering reply callbacks. Each test
 * calls one job's entry point and checks the effect in an in-memory database, the Robolectric
 * application or recording lambdas.
 */
package io.flutter.plugins.firebase.functions

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import callbacks.ResultCallback
import client.CallOptions
import client.Client
import core.*
import delivery.Priority
import dev.fluttercommunity.workmanager.BackgroundWorker
import errors.ErrorCode
import errors.FirestoreException
import eventstore.*
import extractors.ValueExtractor
import futures.Completer
import java.util.concurrent.Executor
import messages.ChannelError
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import remote.*
import replies.ReplyCallback
import requests.Request
import results.*
import state.StateHolder
import tasks.*
import transport.EventContext
import upload.Uploader
import versions.VersionEntry
import work.*

@RunWith(RobolectricTestRunner::class)
class FunctionsCallbackAdapterTest {

    // In-memory because the path is null; JUnit makes a new instance per test and runs close()
    // after each, so tests never share rows.
    private val db = SQLiteDatabase.create(null)
    private val store = EventStoreDatabase(db, EventStoreConfig(3))

    @After fun close() = db.close()

    private fun insert(p: Priority): Long =
        db.insert("events", null, ContentValues().apply { put("backend_name", "b"); put("priority", p.name); put("payload", "") })

    private fun failed(e: Exception) = TaskSource().apply { trySetException(e) }.task

    @Test fun applyFillsBatchFromEveryPriorityWithMetadata() {
        val ids = listOf(Priority.DEFAULT, Priority.DEFAULT, Priority.HIGH, Priority.LOW, Priority.HIGH).map(::insert)
        // Metadata belongs to the second event and to the third, a HIGH event, so the check below
        // also shows metadata is read only for events in the batch.
        db.execSQL("INSERT INTO event_metadata VALUES (?, 'k', 'v'), (?, 'k2', 'v2'), (?, 'x', 'y')", arrayOf(ids[1], ids[1], ids[2]))
        val list = FunctionsCallbackAdapter(store, EventContext("b", Priority.DEFAULT), 0).apply(db) as List<*>
        val events = list.map { it as StoredEvent }
        // The batch for backend b at DEFAULT is ids 0, 1 and 3: both DEFAULT events and the LOW
        // one, in id order, and neither HIGH event.
        assertEquals(listOf(ids[0], ids[1], ids[3]), events.map { it.id })
        assertEquals(listOf(mapOf(), mapOf("k" to "v", "k2" to "v2"), mapOf()), events.map { it.event.metadata })
    }

    @Test fun executeDeletesIdsOrRecordsDrops() {
        val ids = List(3) { insert(Priority.DEFAULT) }
        val uploader = Uploader(store, store)
        // An empty id collection deletes nothing, which the single surviving row checked below
        // also confirms.
        FunctionsCallbackAdapter(uploader, emptySet<Long>(), 6).execute()
        FunctionsCallbackAdapter(uploader, ids.take(2), 6).execute()
        assertEquals("${ids[2]}", DatabaseUtils.stringForQuery(db, "SELECT group_concat(_id) FROM events", null))
        FunctionsCallbackAdapter(uploader, hashMapOf("a" to 2, "b" to 3), 0).execute()
        val q = "SELECT group_concat(x, ' ') FROM (SELECT log_source || reason || events_dropped_count x FROM log_event_dropped ORDER BY 1)"
        // Rows sort by their joined text: source a with reason INVALID_PAYLOD and count 2, then b
        // with count 3.
        assertEquals("aINVALID_PAYLOD2 bINVALID_PAYLOD3", DatabaseUtils.stringForQuery(db, q, null))
    }

    @Test fun createReadsVersionValues() {
        val context: Context = RuntimeEnvironment.getApplication()
        fun value(kind: Int) = (FunctionsCallbackAdapter("n", ValueExtractor(kind), 0).create { context } as VersionEntry).value
        context.applicationInfo.targetSdkVersion = 30
        context.applicationInfo.minSdkVersion = 21
        // Kind 25 reads targetSdkVersion as "30" and kind 26 minSdkVersion as "21"; kind 27 gives
        // an empty string while no device-type feature is set, and kind 0 while no installer is
        // recorded.
        assertEquals(listOf("30", "21", "", ""), listOf(25, 26, 27, 0).map(::value))
        val sdk = Build.VERSION.SDK_INT
        // ApplicationInfo.minSdkVersion exists from API 24, so with SDK_INT forced to 23 kind 26
        // gives an empty string; finally puts back the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 23)
        try { assertEquals("", value(26)) } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
        // Features are never turned off, so they pile up, and each answer shows its type wins over
        // all set before it: tv over watch over auto over embedded.
        for ((feature, type) in listOf("embedded" to "embedded", "automotive" to "auto", "watch" to "watch", "television" to "tv")) {
            shadowOf(context.packageManager).setSystemFeature("android.hardware.type.$feature", true)
            assertEquals(type, value(27))
        }
        context.packageManager.setInstallerPackageName(context.packageName, "com.store")
        assertEquals("com.store", value(0))
    }

    @Test fun thenMapsAliasesOrInvalidatesOrSends() {
        var invalidated = 0
        val value = FieldValue(5L)
        fun then(task: Task) = FunctionsCallbackAdapter(RemoteStore(Credentials { invalidated++ }), hashMapOf("f1" to "count"), 1).then(task)
        fun response(field: String) = Tasks.forResult(AggregationResponse(AggregationResult(mapOf(field to value))))
        assertEquals(mapOf("count" to value), then(response("f1")))
        assertThrows(AssertionError::class.java) { then(response("f2")) }
        // Each failure is rethrown as the same object; the counter shows only the UNAUTHENTICATED
        // error invalidates the credentials, once.
        for (e in listOf(FirestoreException("no", ErrorCode.UNAUTHENTICATED), IllegalStateException())) {
            assertSame(e, assertThrows(Exception::class.java) { then(failed(e)) })
        }
        assertEquals(1, invalidated)
        val sent = ArrayList<Any>()
        val request = Request("body")
        val client = Client { r, options -> sent.addAll(listOf(r, options)); "call" }
        // Given a task holding the client, kind 0 sends the request with the options held in the
        // StateHolder and wraps the client's return in a task.
        val call = FunctionsCallbackAdapter(StateHolder(CallOptions.DEFAULT), request, 0).then(Tasks.forResult(client)) as Task
        assertEquals("call", call.getResult())
        assertEquals(listOf(request, CallOptions.DEFAULT), sent)
    }

    @Test fun attachCompleterRunsCallbackOnExecutorUnlessFutureDoneFirst() {
        val queued = ArrayList<Runnable>()
        var calls = 0
        val adapter = FunctionsCallbackAdapter(Executor { queued += it }, { ++calls })
        val completer = Completer()
        assertSame(Empty.INSTANCE, adapter.attachCompleter(completer))
        queued.removeAt(0).run()
        assertEquals(1, completer.future!!.get())
        val cancelled = Completer()
        adapter.attachCompleter(cancelled)
        // The future is cancelled before its queued job runs, so running the job skips the
        // callback and calls stays at 1.
        cancelled.future!!.cancel(false)
        queued.removeAt(0).run()
        assertEquals(1, calls)
    }

    @Test fun onCompleteAnswersThroughPlugin() {
        val got = ArrayList<Any?>()
        val adapter = FunctionsCallbackAdapter(ResultCallback { got += it.value }, FlutterFirebaseFunctionsPlugin { it }, 0)
        val e = IllegalStateException()
        adapter.onComplete(Tasks.forResult("data"))
        adapter.onComplete(failed(e))
        assertEquals("data", got[0])
        assertSame(e, Outcome.exceptionOrNull(got[1]))
    }

    @Test fun replyAnswersCallbackOrFinishesWorker() {
        val outcomes = ArrayList<Outcome>()
        val callback = ReplyCallback(BackgroundWorker()) { outcomes += it }
        for (response in listOf(listOf(null), listOf("c", "m", "d"), null)) FunctionsCallbackAdapter(callback, "ch", 4).reply(response)
        assertSame(Empty.INSTANCE, outcomes[0].value)
        val errors = outcomes.drop(1).map { Outcome.exceptionOrNull(it.value) as ChannelError }
        // With kind 4 a reply of [null] succeeds with Empty.INSTANCE, a three-element reply fails
        // with its first item as code, and null fails with channel-error naming the channel.
        assertEquals(listOf("c", "channel-error"), errors.map { it.code })
        assertEquals("Unable to establish connection on channel: 'ch'.", errors[1].message)
        fun finish(response: Any?) = BackgroundWorker().also { FunctionsCallbackAdapter(ReplyCallback(it) {}, "ch", 0).reply(response) }.result.get()
        // With kind 0 the reply finishes the worker: [true] gives success, [false] retry, and
        // [null], a three-element error reply or a non-list all give failure.
        assertEquals(
            listOf(WorkSuccess::class, WorkRetry::class, WorkFailure::class, WorkFailure::class, WorkFailure::class),
            listOf(listOf(true), listOf(false), listOf(null), listOf("c", "m", null), "x").map { finish(it)::class }
        )
    }
}
