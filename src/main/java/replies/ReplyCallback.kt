package replies

import callbacks.ResultCallback
import dev.fluttercommunity.workmanager.BackgroundWorker

/** Takes a channel reply's outcome for [worker]. */
class ReplyCallback(@JvmField val worker: BackgroundWorker, callback: ResultCallback) : ResultCallback by callback
