/*
 * Checks three jobs run straight on the test thread. TaskRunnable kind 1 moves a LiveData's
 * pending posted value into its value and puts NOT_SET back in the pending slot. Kinds 17 and 18
 * call refresh and update on the object handed in, and Dispatch kind 2 reports a shared-element
 * transition's end to the enter callback of one of two fragments.
 */
package ui

import android.app.SharedElementCallback
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.Operation
import androidx.fragment.app.TransitionEffect
import androidx.lifecycle.LiveData
import app.dispatch.TaskRunnable
import dispatch.Dispatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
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

    @Test fun sharedElementEndReachesEnterCallbackOfFragmentTheRecordPicks() {
        val ends = mutableListOf<Pair<String, List<Any?>>>()
        fun state(name: String) = Operation(Fragment(object : SharedElementCallback() {
            override fun onSharedElementEnd(names: List<String>, elements: List<View>, snapshots: List<View>?) {
                ends += name to names + elements
            }
        }))
        val f = state("f")
        val l = state("l")
        val view = View(RuntimeEnvironment.getApplication())
        Dispatch(f, l, TransitionEffect(true, mapOf("hero" to view)), 2).run()
        Dispatch(f, l, TransitionEffect(false), 2).run()
        // A pop reports to the second operation's fragment with the names followed by the views; a
        // non-pop, made with no shared elements, reports to the first, so isPop picks the
        // fragment.
        assertEquals(listOf("l" to listOf("hero", view), "f" to emptyList()), ends)
    }
}
