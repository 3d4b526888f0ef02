// Stand-in for Firestore's bundle-loading task, its progress, and its event listener.
package com.google.firebase.firestore

import errors.FirestoreException
import tasks.TaskSource

/** Gets a snapshot, or an error. */
fun interface EventListener { fun onEvent(data: Any?, error: FirestoreException?) }

/** Bundle-load progress: documents and bytes loaded of their totals, the exception, and the state (2 running, 3 done). */
data class LoadBundleTaskProgress(val documents: Int, val totalDocuments: Int, val bytes: Long, val totalBytes: Long, val error: Exception?, val state: Int)

/** A bundle-loading task: keeps every progress update, then completes with the final progress or fails. */
class LoadBundleTask : TaskSource() {
    val progress = ArrayList<LoadBundleTaskProgress>()
    /**
     * Only records the update, unlike Firestore, which also passes each update to the task's
     * progress listeners.
     */
    fun updateProgress(update: LoadBundleTaskProgress) { progress.add(update) }
    fun setResult(result: LoadBundleTaskProgress) { trySetResult(result) }
    fun setException(e: Exception) { trySetException(e) }
}
