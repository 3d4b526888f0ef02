package dispatch

import a8.j0_2
import a8.k0_2
import a8.t0_2
import a8.u0_2
import com.google.android.gms.internal.play_billing.o1_2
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
        val listener = d8.b_2 { data, error -> got.addAll(listOf(data, error)) }
        val error = k0_2("denied", j0_2.INVALID_ARGUMENT, Exception())
        Dispatch(listener, "snap", null, 11).run()
        Dispatch(listener, null, error, 11).run()
        listener.c = true
        Dispatch(listener, "late", null, 11).run()
        assertEquals(listOf("snap", null, null, error), got)
    }

    @Test
    fun d12WritesBatchLocallyThenFillsPipeline() {
        val emitted = ArrayList<Any?>()
        val told = ArrayList<Any?>()
        val engine = d8.SyncEngine(f8.k_2()) { told.add(emitted.toList()) }
        engine.listener = { emitted.add(it) }
        val source = TaskSource()
        val mutations = listOf(h8.h_2("rooms/a", 1), h8.h_2("rooms/b", 2), h8.h_2("rooms/a", 3))
        Dispatch(d8.q_2(engine), mutations, source, 12).run()
        assertSame(mutations, engine.a.batches.getValue(1).second)
        assertEquals(mapOf(1 to source), engine.i[engine.l])
        val changes = mapOf("rooms/a" to 3, "rooms/b" to 2)
        assertEquals(listOf(listOf(changes)), told)
    }

    @Test
    fun d13CompletesWithNamedQueryOrNull() {
        val client = d8.q_2(d8.SyncEngine(f8.k_2()) {})
        val target = c8.Target("order", "filters", "rooms", null, 5L, "start", "end")
        client.g.queries["recent"] = c8.i(c8.BundledQuery(target, "LAST"))
        val found = TaskSource()
        val missing = TaskSource()
        Dispatch(client, "recent", found, 13).run()
        Dispatch(client, "other", missing, 13).run()
        assertEquals(d8.a0_2("rooms", null, "filters", "order", 5L, "LAST", "start", "end"), found.task.getResult())
        assertNull(missing.task.getResult())
    }

    @Test
    fun d15AllocatesListenTargetsTwoApart() {
        val local = f8.k_2()
        local.m.a = 4
        val holder = f8.o_2()
        val query = o1_2()
        local.a.x("Allocate target", Supplier { Dispatch(local, holder, query, 15).run() })
        val target = local.i_2.getValue(4)
        assertEquals(4, holder.a)
        assertEquals(6, local.m.a)
        assertSame(target, holder.b)
        assertSame(query, target.a)
        assertEquals(1L, target.c)
        assertEquals(f8.z_2.LISTEN, target.d)
    }
}

@RunWith(RobolectricTestRunner::class)
class FirestoreStepsAndroidTest {

    @Test
    fun d0LogsEachNewChoiceOnce() {
        val connector = o6.c_2()
        val payload = a9.i(
            JSONObject("""{"color":"blue"}"""),
            JSONObject("""{"color":{"choiceId":"c1","personalizationId":"p1","group":"A"}}"""),
        )
        val assigner = z8.l_2(z8.Personalization(s8.b_2 { connector }))
        repeat(2) { Dispatch(assigner, "color", payload, 0).run() }
        assertEquals(listOf("personalization_assignment", "_fpc"), connector.events.map { it.second })
        val params = connector.events[0].third
        assertEquals("blue", params.getString("arm_value"))
        assertEquals(-1, params.getInt("arm_index"))
        assertEquals("c1", connector.events[1].third.getString("_fpid"))
        Dispatch(z8.l_2(z8.Personalization(s8.b_2 { null })), "color", payload, 0).run()
        Dispatch(z8.l_2(z8.Personalization(s8.b_2 { connector })), "color", a9.i(JSONObject(), payload.e), 0).run()
        assertEquals(2, connector.events.size)
    }

    class Stream(text: String) : ByteArrayInputStream(text.toByteArray()) {
        var closed = false
        override fun close() { closed = true }
    }

    private fun el(json: String) = "${json.length}$json"

    @Test
    fun d14LoadsBundleSkipsNewerOrFails() {
        val engine = d8.SyncEngine(f8.k_2()) {}
        val emitted = ArrayList<Any?>()
        engine.listener = { emitted.add(it) }
        val client = d8.q_2(engine)
        val meta = el("""{"metadata":{"id":"b1","createTime":5,"totalDocuments":2,"totalBytes":90}}""")
        val docA = el("""{"document":{"name":"rooms/a","fields":1}}""")
        val docB = el("""{"document":{"name":"rooms/b","fields":2}}""")
        val load = { text: String -> Stream(text).let { s -> t0_2().also { Dispatch(client, c8.f_2(s), it, 14).run() } to s } }
        val (task, stream) = load(meta + docA + docB)
        val done = u0_2(2, 2, 90, 90, null, 3)
        assertEquals(done, task.task.getResult())
        val a = docA.length.toLong()
        val running = listOf(0 to 0L, 1 to a, 2 to a + docB.length).map { u0_2(it.first, 2, it.second, 90, null, 2) }
        assertEquals(running, task.progress)
        assertEquals(listOf(mapOf("rooms/a" to 1, "rooms/b" to 2)), emitted)
        assertTrue(stream.closed && "b1" in engine.a.bundles)
        val (again, againStream) = load(meta + docA)
        assertEquals(done, again.task.getResult())
        assertTrue(again.progress.isEmpty() && againStream.closed)
        val (bad, badStream) = load(docA + meta)
        assertEquals(j0_2.INVALID_ARGUMENT, (bad.task.getException() as k0_2).code)
        assertTrue(badStream.closed)
    }
}
