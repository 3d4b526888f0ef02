// Stand-in for the workmanager plugin's BackgroundWorker: a job finished once with its result.
package dev.fluttercommunity.workmanager

import com.google.common.util.concurrent.SettableFuture

class BackgroundWorker {

    val result: SettableFuture<Any> = SettableFuture.create()

    fun finish(result: Any) = this.result.set(result)
}
