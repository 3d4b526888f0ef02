// Stand-in for Firestore's shrunk public API classes: its exception and codes, and the bundle-loading task.
package a8

import tasks.TaskSource

/** Error codes of a [k0_2]. */
enum class j0_2 { INVALID_ARGUMENT }

/** A Firestore failure with its [code]. */
class k0_2(message: String, val code: j0_2, cause: Exception) : Exception(message, cause)

/** Bundle-load progress: documents and bytes loaded of their totals, the exception, and the state (2 running, 3 done). */
data class u0_2(val documents: Int, val totalDocuments: Int, val bytes: Long, val totalBytes: Long, val error: Exception?, val state: Int)

/** A bundle-loading task: keeps every progress update, then completes with the final progress or fails. */
class t0_2 : TaskSource() {
    val progress = ArrayList<u0_2>()
    fun s(update: u0_2) { progress.add(update) }
    fun r(result: u0_2) { trySetResult(result) }
    fun q(e: Exception) { trySetException(e) }
}
