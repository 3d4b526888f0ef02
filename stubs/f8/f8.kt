// Stand-in for Firestore's shrunk local package: local store, persistence, targets and the steps run on them.
package f8

import java.util.function.Supplier

/** Runs each named step as one transaction, which takes the next listen sequence number. */
class Persistence {
    private val sequence = ListenSequence()
    fun q(): ListenSequence = sequence
    fun x(action: String, step: Supplier<*>): Any? = synchronized(this) { sequence.current++; step.get() }
    fun y(action: String, step: Runnable) { x(action) { step.run() } }
}

/** The listen sequence number of the running transaction. */
class ListenSequence { var current = 0L; fun l(): Long = current }

/** Hands out target ids: [a] is the next one. */
class TargetIds(var a: Int)

/** Targets by id. */
class TargetCache : HashMap<Int, x0_2>() { fun b(target: x0_2) { put(target.b, target) } }

/** The local store: documents, queued mutation batches, saved bundles, named queries and targets. */
class k_2 {
    val a = Persistence()
    val m = TargetIds(2)
    val i_2 = TargetCache()
    val documents = HashMap<Any?, Any?>()
    val batches = HashMap<Int, Pair<k6.n_2, List<*>>>()
    val bundles = HashMap<String, c8.e_2>()
    val queries = HashMap<String, c8.i>()
    private var nextBatchId = 1

    /** Queues [mutations] written at [time] under the next batch id. */
    fun addBatch(time: k6.n_2, mutations: List<*>): Int = nextBatchId++.also { batches[it] = time to mutations }
}

/** A local write: batch id [a] and changed documents [b]. */
class f_2(val a: Int, val b: Map<Any?, Any?>)

/** Saves bundle [meta] to [store]. */
class j_2(private val store: k_2, private val meta: c8.e_2, kind: Int) : Runnable {
    override fun run() { store.bundles[meta.id] = meta }
}

/** The id [a] and data [b] of an allocated target. */
class o_2 { var a = 0; var b: x0_2? = null }

enum class z_2 { LISTEN }

/** A target: query [a], id [b], sequence number [c], purpose [d]. */
class x0_2(val a: Any, val b: Int, val c: Long, val d: z_2)
