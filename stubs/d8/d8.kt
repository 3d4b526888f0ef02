// Stand-in for Firestore's shrunk core package: client, sync engine, listeners, query and the local write step.
package d8

import a8.k0_2
import java.util.function.Supplier

/** Gets a snapshot, or an error. */
fun interface EventListener { fun a(data: Any?, error: k0_2?) }

/** Hands events to [b] until muted ([c]). */
class b_2(val b: EventListener) { @Volatile var c = false }

/** Fills the write pipeline: sends the queued batches to the backend. */
fun interface RemoteStore { fun c() }

/** Sync engine over local store [a] and remote store [b]; [i] maps user [l] to batch id to the source awaiting it. */
class SyncEngine(val a: f8.k_2, val b: RemoteStore) {
    val i = HashMap<Any?, Any?>()
    var l: Any? = null
    var listener: ((Any?) -> Unit)? = null

    /** Fails when [method] is called before a listener is set. */
    fun a(method: String) { checkNotNull(listener) { "Trying to call $method before setting callback" } }

    /** Hands local [changes] on to the listener. */
    fun b(changes: Any?, remoteEvent: Any?) { listener?.invoke(changes) }
}

/** The client: sync engine [i] and its local store [g]. */
class q_2(val i: SyncEngine) { val g = i.a }

/** A query built from a target's parts. */
data class a0_2(
    val path: Any?, val collectionGroup: Any?, val filters: Any?, val orderBy: Any?,
    val limit: Any?, val limitType: Any?, val startAt: Any?, val endAt: Any?,
)

/** Writes [mutations] on [keys] to [store] as one batch at [time]; gives the batch id and the changed documents. */
class n_2(
    private val store: f8.k_2, private val keys: Set<Any?>, private val mutations: List<*>, private val time: k6.n_2, kind: Int,
) : Supplier<f8.f_2> {
    override fun get(): f8.f_2 {
        for (m in mutations) (m as h8.h_2).let { store.documents[it.a] = it.b }
        return f8.f_2(store.addBatch(time, mutations), keys.associateWith { store.documents[it] })
    }
}
