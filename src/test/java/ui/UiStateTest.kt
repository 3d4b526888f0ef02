package ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.e2_2
import androidx.fragment.app.n_2
import androidx.lifecycle.LiveData
import app.dispatch.TaskRunnable
import dispatch.Dispatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class UiStateTest {

    @Test fun postedValueMovesIntoLiveData() {
        val data = LiveData<Any?>()
        data.mPendingData = "v"
        TaskRunnable(data, 1).run()
        assertEquals("v", data.getValue())
        assertSame(LiveData.NOT_SET, data.mPendingData)
    }

    @Test fun refreshAndUpdateReachHandedInObjects() {
        val calls = mutableListOf<String>()
        TaskRunnable(Refreshable { calls += "refresh" }, 17).run()
        TaskRunnable(Updatable { calls += "update" }, 18).run()
        assertEquals(listOf("refresh", "update"), calls)
    }

    @Test fun enterCallbackIsReadFromFragmentTheRecordPicks() {
        val reads = mutableListOf<String>()
        fun state(name: String) = e2_2(object : Fragment() {
            override fun getEnterTransitionCallback() = super.getEnterTransitionCallback().also { reads += name }
        })
        val f = state("f")
        val l = state("l")
        Dispatch(f, l, n_2(true), 2).run()
        Dispatch(f, l, n_2(false), 2).run()
        assertEquals(listOf("l", "f"), reads)
    }
}
