// Stand-in for Firestore's local package: local store, persistence, targets and the steps run on them.
package com.google.firebase.firestore.local

import com.google.firebase.Timestamp
import com.google.firebase.firestore.bundle.BundleMetadata
import com.google.firebase.firestore.bundle.NamedQuery
import com.google.firebase.firestore.model.mutation.Mutation
import java.util.function.Supplier

/** Runs each named step as one transaction, which takes the next listen sequence number. */
class Persistence {
    private val sequence = ListenSequence()
    fun listenSequence(): ListenSequence = sequence
    /**
     * Runs the step under a lock with no rollback; Firestore's SQLite persistence rolls the
     * transaction back when the step throws.
     */
    fun runTransaction(action: String, step: Supplier<*>): Any? = synchronized(this) { sequence.current++; step.get() }
    fun runTransaction(action: String, step: Runnable) { runTransaction(action, Supplier { step.run() }) }
}

/** The listen sequence number of the running transaction. */
class ListenSequence { var current = 0L; fun currentSequenceNumber(): Long = current }

/** Hands out target ids: [nextId] is the next one. */
class TargetIdGenerator(var nextId: Int)

/** Targets by id. */
class TargetCache : HashMap<Int, TargetData>() { fun addTargetData(target: TargetData) { put(target.targetId, target) } }

/** The local store: documents, queued mutation batches, saved bundles, named queries and targets. */
class LocalStore {
    val persistence = Persistence()
    val targetIdGenerator = TargetIdGenerator(2)
    val targetCache = TargetCache()
    val documents = HashMap<Any?, Any?>()
    val batches = HashMap<Int, Pair<Timestamp, List<*>>>()
    val bundles = HashMap<String, BundleMetadata>()
    val queries = HashMap<String, NamedQuery>()
    private var nextBatchId = 1

    /** Queues [mutations] written at [time] under the next batch id. */
    fun addBatch(time: Timestamp, mutations: List<*>): Int = nextBatchId++.also { batches[it] = time to mutations }
}

/** A local write: its batch id and changed documents. */
class LocalWriteResult(val batchId: Int, val changes: Map<Any?, Any?>)

/** Lookup [kind] on local store [store]: 23 tells if a bundle as new as metadata [arg] is saved, 24 finds named query [arg]. */
class LocalStoreLookup(private val store: LocalStore, private val arg: Any, private val kind: Int) : Supplier<Any?> {
    override fun get(): Any? = if (kind == 23) {
        val meta = arg as BundleMetadata
        store.bundles[meta.id]?.let { it.createTime >= meta.createTime } ?: false
    } else store.queries[arg]
}

/** Writes [mutations] on [keys] to [store] as one batch at [time]; gives the batch id and the changed documents. */
class WriteMutations(
    private val store: LocalStore, private val keys: Set<Any?>, private val mutations: List<*>, private val time: Timestamp, kind: Int,
) : Supplier<LocalWriteResult> {
    override fun get(): LocalWriteResult {
        // Each mutation's value replaces the whole stored document, where Firestore keeps
        // mutations as overlays on the existing document.
        for (m in mutations) (m as Mutation).let { store.documents[it.key] = it.value }
        return LocalWriteResult(store.addBatch(time, mutations), keys.associateWith { store.documents[it] })
    }
}

/** Saves bundle [meta] to [store]. */
class SaveBundle(private val store: LocalStore, private val meta: BundleMetadata, kind: Int) : Runnable {
    override fun run() { store.bundles[meta.id] = meta }
}

/** The id and data of an allocated target. */
class AllocatedTarget { var targetId = 0; var targetData: TargetData? = null }

/**
 * Only LISTEN here; Firestore's QueryPurpose also has purposes for limbo resolution and
 * existence-filter mismatches.
 */
enum class QueryPurpose { LISTEN }

/** A target's data: its target, id, sequence number and purpose. */
class TargetData(val target: Any, val targetId: Int, val sequenceNumber: Long, val purpose: QueryPurpose)
