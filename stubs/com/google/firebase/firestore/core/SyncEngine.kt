// Stand-in for Firestore's core package: client, sync engine, listeners, queries and targets.
package com.google.firebase.firestore.core

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.local.LocalStore

/** Hands events to [eventListener] until [muted]. */
class AsyncEventListener(val eventListener: EventListener) { @Volatile var muted = false }

/** Fills the write pipeline: sends the queued batches to the backend. */
fun interface RemoteStore { fun fillWritePipeline() }

/** Sync engine over [localStore] and [remoteStore]; [mutationUserCallbacks] maps [currentUser] to batch id to the source awaiting it. */
class SyncEngine(val localStore: LocalStore, val remoteStore: RemoteStore) {
    val mutationUserCallbacks = HashMap<Any?, Any?>()
    var currentUser: Any? = null
    /**
     * Here the listener gets raw changes rather than view snapshots, and assertCallback throws
     * IllegalStateException where Firestore's hard assertion throws AssertionError.
     */
    var listener: ((Any?) -> Unit)? = null

    /** Fails when [method] is called before a listener is set. */
    fun assertCallback(method: String) { checkNotNull(listener) { "Trying to call $method before setting callback" } }

    /** Hands local [changes] on to the listener. */
    fun emitNewSnapsAndNotifyLocalStore(changes: Any?, remoteEvent: Any?) { listener?.invoke(changes) }
}

/** The client: [syncEngine] and its [localStore]. */
class FirestoreClient(val syncEngine: SyncEngine) { val localStore = syncEngine.localStore }

/** A query built from a target's parts. */
data class Query(
    val path: Any?, val collectionGroup: Any?, val filters: Any?, val orderBy: Any?,
    val limit: Any?, val limitType: Any?, val startAt: Any?, val endAt: Any?,
)

/** A query target. */
class Target(val orderBy: Any?, val filters: Any?, val path: Any?, val collectionGroup: Any?, val limit: Any?, val startAt: Any?, val endAt: Any?)
