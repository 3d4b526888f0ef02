/*
 * Runs Dispatch steps against Firestore and Remote Config test doubles. The steps cover listener
 * events with muting, batch writes, named query lookup, target allocation, personalization logging
 * and bundle loading. Each Dispatch takes three arguments and a step number. The tests then assert
 * what the step left in the fakes, or in the task source they handed it. Tests that need org.json
 * live in the Robolectric class at the end.
 */
package dispatch

import com.google.firebase.analytics.connector.AnalyticsConnectorImpl
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.LoadBundleTaskProgress
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.bundle.BundledQuery
import com.google.firebase.firestore.bundle.NamedQuery
import com.google.firebase.firestore.core.AsyncEventListener
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.core.Query
import com.google.firebase.firestore.core.SyncEngine
import com.google.firebase.firestore.core.Target
import com.google.firebase.firestore.local.AllocatedTarget
import com.google.firebase.firestore.local.LocalStore
import com.google.firebase.firestore.local.QueryPurpose
import com.google.firebase.firestore.model.mutation.Mutation
import com.google.firebase.inject.Provider
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.Personalization
import com.google.firebase.remoteconfig.internal.PersonalizationListener
import errors.ErrorCode
import errors.FirestoreException
import java.io.ByteArrayInputStream
import java.util.function.Supplier
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tasks.TaskSource

class FirestoreStepsTest {

    @Test
    fun d11HandsEventsOnUntilMuted() {
        val got = ArrayList<Any?>()
        // The listener appends data and error together, so every delivered event adds two entries.
        val listener = AsyncEventListener { data, error -> got.addAll(listOf(data, error)) }
        val error = FirestoreException("denied", ErrorCode.INVALID_ARGUMENT, Exception())
        Dispatch(listener, "snap", null, 11).run()
        Dispatch(listener, null, error, 11).run()
        // After muting, the late event is dropped, so got holds only the first two pairs.
        listener.muted = true
        Dispatch(listener, "late", null, 11).run()
        assertEquals(listOf("snap", null, null, error), got)
    }

    @Test
    fun d12WritesBatchLocallyThenFillsPipeline() {
        val emitted = ArrayList<Any?>()
        val told = ArrayList<Any?>()
        // The callback snapshots what the listener has emitted at the moment it fires, so told
        // shows the order of emitting and notifying.
        val engine = SyncEngine(LocalStore()) { told.add(emitted.toList()) }
        engine.listener = { emitted.add(it) }
        val source = TaskSource()
        // rooms/a is written twice, with 1 and then 3; the later write wins, so the changes are a
        // to 3 and b to 2.
        val mutations = listOf(Mutation("rooms/a", 1), Mutation("rooms/b", 2), Mutation("rooms/a", 3))
        Dispatch(FirestoreClient(engine), mutations, source, 12).run()
        // The batch gets id 1 and keeps the very same mutation list; the source is filed under the
        // current user with that id.
        assertSame(mutations, engine.localStore.batches.getValue(1).second)
        assertEquals(mapOf(1 to source), engine.mutationUserCallbacks[engine.currentUser])
        val changes = mapOf("rooms/a" to 3, "rooms/b" to 2)
        // The callback fired once, after the change map had already been emitted.
        assertEquals(listOf(listOf(changes)), told)
    }

    @Test
    fun d13CompletesWithNamedQueryOrNull() {
        val client = FirestoreClient(SyncEngine(LocalStore()) {})
        val target = Target("order", "filters", "rooms", null, 5L, "start", "end")
        client.localStore.queries["recent"] = NamedQuery(BundledQuery(target, "LAST"))
        val found = TaskSource()
        val missing = TaskSource()
        Dispatch(client, "recent", found, 13).run()
        Dispatch(client, "other", missing, 13).run()
        // The query is rebuilt from the bundled target: path rooms moves to the front, then the
        // null, filters, order, limit 5, the limit type LAST, start and end.
        assertEquals(Query("rooms", null, "filters", "order", 5L, "LAST", "start", "end"), found.task.getResult())
        // An unknown name completes with a null result instead of failing.
        assertNull(missing.task.getResult())
    }

    @Test
    fun d15AllocatesListenTargetsTwoApart() {
        val local = LocalStore()
        // Starting the generator at 4 shows the step takes 4 and moves it by two, to 6.
        local.targetIdGenerator.nextId = 4
        val holder = AllocatedTarget()
        val query = Target(null, null, "rooms", null, null, null, null)
        // The step runs inside runTransaction, as allocation requires.
        local.persistence.runTransaction("Allocate target", Supplier { Dispatch(local, holder, query, 15).run() })
        val target = local.targetCache.getValue(4)
        assertEquals(4, holder.targetId)
        assertEquals(6, local.targetIdGenerator.nextId)
        assertSame(target, holder.targetData)
        assertSame(query, target.target)
        // The new target gets sequence number 1 and purpose LISTEN, and the holder shares the
        // cached instance.
        assertEquals(1L, target.sequenceNumber)
        assertEquals(QueryPurpose.LISTEN, target.purpose)
    }
}

/**
 * Robolectric supplies org.json and the Android runtime that the config payloads and analytics
 * connector use.
 */
@RunWith(RobolectricTestRunner::class)
class FirestoreStepsAndroidTest {

    @Test
    fun d0LogsEachNewChoiceOnce() {
        val connector = AnalyticsConnectorImpl()
        // The active value of color is blue; its metadata names choice c1 and personalization p1.
        val payload = ConfigContainer(
            JSONObject("""{"color":"blue"}"""),
            JSONObject("""{"color":{"choiceId":"c1","personalizationId":"p1","group":"A"}}"""),
        )
        val assigner = PersonalizationListener(Personalization(Provider { connector }))
        // Running twice logs once, so a choice already logged is not logged again.
        repeat(2) { Dispatch(assigner, "color", payload, 0).run() }
        // A new choice logs two events in order: personalization_assignment, then _fpc.
        assertEquals(listOf("personalization_assignment", "_fpc"), connector.events.map { it.second })
        val params = connector.events[0].third
        assertEquals("blue", params.getString("arm_value"))
        // The metadata gives no arm index, and the event carries -1.
        assertEquals(-1, params.getInt("arm_index"))
        assertEquals("c1", connector.events[1].third.getString("_fpid"))
        // A provider that returns null, and a config without the key, both log nothing, so the
        // count stays at 2.
        Dispatch(PersonalizationListener(Personalization(Provider { null })), "color", payload, 0).run()
        Dispatch(PersonalizationListener(Personalization(Provider { connector })), "color", ConfigContainer(JSONObject(), payload.personalizationMetadata), 0).run()
        assertEquals(2, connector.events.size)
    }

    /**
     * Records close instead of closing, so tests can check the step closed the stream.
     */
    class Stream(text: String) : ByteArrayInputStream(text.toByteArray()) {
        var closed = false
        override fun close() { closed = true }
    }

    /**
     * Frames an element as its character length followed by the JSON, as the bundle reader reads
     * it.
     */
    private fun el(json: String) = "${json.length}$json"

    @Test
    fun d14LoadsBundleSkipsNewerOrFails() {
        val engine = SyncEngine(LocalStore()) {}
        val emitted = ArrayList<Any?>()
        engine.listener = { emitted.add(it) }
        val client = FirestoreClient(engine)
        // The metadata announces bundle b1 with two documents and 90 bytes in total.
        val meta = el("""{"metadata":{"id":"b1","createTime":5,"totalDocuments":2,"totalBytes":90}}""")
        val docA = el("""{"document":{"name":"rooms/a","fields":1}}""")
        val docB = el("""{"document":{"name":"rooms/b","fields":2}}""")
        // Returns the task that step 14 filled, together with its stream, so each case can check
        // both.
        val load = { text: String -> Stream(text).let { s -> LoadBundleTask().also { Dispatch(client, BundleReader(s), it, 14).run() } to s } }
        val (task, stream) = load(meta + docA + docB)
        // Final progress is 2 of 2 documents and 90 of 90 bytes with no exception; its last field
        // is 3, where the running updates carry 2.
        val done = LoadBundleTaskProgress(2, 2, 90, 90, null, 3)
        assertEquals(done, task.task.getResult())
        val a = docA.length.toLong()
        // Updates come after the metadata and after each document: byte counts go 0, then docA's
        // length, then the sum with docB's.
        val running = listOf(0 to 0L, 1 to a, 2 to a + docB.length).map { LoadBundleTaskProgress(it.first, 2, it.second, 90, null, 2) }
        assertEquals(running, task.progress)
        // Both documents arrive in a single change map, not one map per document.
        assertEquals(listOf(mapOf("rooms/a" to 1, "rooms/b" to 2)), emitted)
        assertTrue(stream.closed && "b1" in engine.localStore.bundles)
        // A second load of b1 reports the same final progress with no running updates and still
        // closes its stream.
        val (again, againStream) = load(meta + docA)
        assertEquals(done, again.task.getResult())
        assertTrue(again.progress.isEmpty() && againStream.closed)
        // A document before the metadata fails the task with INVALID_ARGUMENT, and the stream is
        // closed here too.
        val (bad, badStream) = load(docA + meta)
        assertEquals(ErrorCode.INVALID_ARGUMENT, (bad.task.getException() as FirestoreException).code)
        assertTrue(badStream.closed)
    }
}
