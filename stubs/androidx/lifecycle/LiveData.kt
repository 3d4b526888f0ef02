// Stands in for androidx.lifecycle.LiveData: the posted-value hand-over that TaskRunnable kind 1 finishes.
package androidx.lifecycle

/** Holds a value; a posted value waits in [mPendingData] until the main-thread job sets it. */
class LiveData<T> {
    val mDataLock = Any()
    @Volatile var mPendingData: Any? = NOT_SET
    private var mData: Any? = NOT_SET

    /**
     * Only stores the value; androidx's also checks the main thread and notifies observers.
     */
    fun setValue(value: T) { mData = value }

    @Suppress("UNCHECKED_CAST")
    fun getValue(): T? = mData.takeIf { it !== NOT_SET } as T?

    companion object { val NOT_SET = Any() }
}
