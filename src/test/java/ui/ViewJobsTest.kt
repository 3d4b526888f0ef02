/*
 * Runs view jobs on framework widgets under Robolectric, each a TaskRunnable or Dispatch of a
 * target and a kind. The jobs rebuild a toolbar menu from the window callback (20), take one
 * auto-scroll step (21), poll playback position (22), and refresh a drop-down list's drawable
 * state once its hover runnable clears (23). They also show the toolbar overflow menu (24) and end
 * a view transition together with its animation effect (Dispatch 1). Each test sets the state the
 * job reads, runs it directly and checks the widget afterwards.
 */
package ui

import actionbar.ToolbarActionBar
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.AnimationEffect
import androidx.fragment.app.AnimationInfo
import androidx.fragment.app.Operation
import androidx.media3.common.Player
import app.dispatch.TaskRunnable
import dispatch.Dispatch
import java.lang.reflect.Proxy
import java.time.Duration
import menus.MenuBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import playback.PlaybackController
import scroll.AutoScrollHelper
import widget.DropDownListView

@RunWith(RobolectricTestRunner::class)
class ViewJobsTest {

    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun toolbarMenuIsRebuiltFromWindowCallback() {
        fun rebuild(create: Boolean, prepare: Boolean): Int {
            val toolbar = Toolbar(ctx)
            // The proxy's onCreatePanelMenu adds item new and returns create, onPreparePanel
            // returns prepare, and every other method returns null.
            val callback = Proxy.newProxyInstance(Window.Callback::class.java.classLoader, arrayOf(Window.Callback::class.java)) { _, m, a ->
                when (m.name) { "onCreatePanelMenu" -> create.also { (a[1] as Menu).add("new") }; "onPreparePanel" -> prepare; else -> null }
            } as Window.Callback
            toolbar.menu.add("old")
            TaskRunnable(ToolbarActionBar(toolbar, callback), 20).run()
            // Reads the private flag by reflection: dispatching of item changes must be resumed
            // however the rebuild ends.
            val paused = MenuBuilder::class.java.getDeclaredField("mPreventDispatchingItemsChanged").apply { isAccessible = true }
            assertFalse(paused.getBoolean(toolbar.menu))
            return toolbar.menu.size()
        }
        // The old item is always removed; new stays only when both create and prepare return true,
        // even though create already added it.
        assertEquals(1, rebuild(true, true))
        assertEquals(0, rebuild(false, true))
        assertEquals(0, rebuild(true, false))
    }

    @Test fun autoScrollStepsUntilStopped() {
        var posts = 0
        val list = object : ListView(ctx) { override fun postOnAnimation(action: Runnable) { posts++ } }
        list.adapter = object : BaseAdapter() {
            override fun getCount() = 50
            override fun getItem(p: Int) = p
            override fun getItemId(p: Int) = p.toLong()
            override fun getView(p: Int, v: View?, g: ViewGroup?) = v ?: View(ctx).apply { layoutParams = AbsListView.LayoutParams(-1, 50) }
        }
        val spec = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        list.measure(spec, spec)
        list.layout(0, 0, 100, 100)
        // Pushes uptime past 10 seconds so that times 1000 ms back stay positive.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        val now = SystemClock.uptimeMillis()
        val helper = AutoScrollHelper(list)
        val scroller = helper.clampedScroller
        val job = TaskRunnable(helper, 21)
        // at the top the list cannot scroll up, so an upward step stops
        helper.animating = true
        scroller.velocityY = -2f
        job.run()
        assertFalse(helper.animating)
        helper.animating = true
        scroller.velocityY = 2f
        scroller.startTime = now - 1000
        scroller.deltaTime = now - 16
        // Velocity 2 over the 16 ms since deltaTime gives a 32 px step, moving the first child's
        // top to -32, and the job reposts itself once.
        job.run()
        assertEquals(-32, list.getChildAt(0).top)
        assertEquals(1, posts)
        scroller.stopTime = now - 600
        // A stop time 600 ms ago ends the scroller, so the job stops without reposting.
        job.run()
        assertFalse(helper.animating)
        assertEquals(1, posts)
        val fresh = AutoScrollHelper(list).apply { animating = true; clampedScroller.velocityY = 2f }
        assertThrows(RuntimeException::class.java) { TaskRunnable(fresh, 21).run() }
    }

    @Test fun playbackPollingReportsAndRepostsByState() {
        val seen = mutableListOf<Long>()
        val handler = Handler(Looper.getMainLooper())
        val player = Player(7, Player.STATE_BUFFERING)
        val controller = PlaybackController(handler, player) { seen += it }
        val job = TaskRunnable(controller, 22)
        fun delay(): Long {
            job.run()
            // The post stays queued on the main looper, so its time minus now is the delay the job
            // chose; removing it keeps the next reading clean.
            val at = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis()
            handler.removeCallbacks(job)
            return at - SystemClock.uptimeMillis()
        }
        // Buffering repolls after 200 ms, ready but paused after 1000, ready and playing after
        // 500; the buffered position 7 is reported once over these three runs.
        assertEquals(200, delay())
        player.playbackState = Player.STATE_READY
        assertEquals(1000, delay())
        player.playWhenReady = true
        assertEquals(500, delay())
        assertEquals(listOf(7L), seen)
        player.playbackState = 4
        job.run()
        controller.player = null
        // After a run with state 4 and one with no player, nothing stays posted.
        job.run()
        assertFalse(handler.hasCallbacks(job))
    }

    @Test fun dropDownListRefreshesOnceHoverRunnableClears() {
        val list = DropDownListView(ctx)
        val background = StateListDrawable()
        list.resolveHoverRunnable = TaskRunnable(list, 23)
        list.background = background
        list.isPressed = true
        // Pressed is set, but drawable state is not refreshed while the hover runnable is pending.
        assertFalse(android.R.attr.state_pressed in background.state)
        // The job clears the field and refreshes drawable state, so pressed reaches the
        // background.
        list.resolveHoverRunnable!!.run()
        assertNull(list.resolveHoverRunnable)
        assertTrue(android.R.attr.state_pressed in background.state)
    }

    @Test fun toolbarShowsItsOverflowMenu() {
        val toolbar = Toolbar(ctx)
        toolbar.menu.add("x")
        TaskRunnable(toolbar, 24).run()
        assertTrue(toolbar.isOverflowMenuShowPending)
    }

    @Test fun viewTransitionEndsAndEffectCompletes() {
        val container = FrameLayout(ctx)
        val view = View(ctx)
        container.addView(view)
        // startViewTransition keeps the removed view attached until its transition ends.
        container.startViewTransition(view)
        container.removeView(view)
        assertSame(container, view.parent)
        val operation = Operation()
        // Dispatch kind 1 ends the transition, detaching the view, and completes the effect,
        // removing it from the operation's effects.
        Dispatch(container, view, AnimationEffect(AnimationInfo(operation)), 1).run()
        assertNull(view.parent)
        assertTrue(operation.effects.isEmpty())
    }
}
