// Stands in for androidx.fragment's Fragment and the shrunk transition classes that Dispatch ids 1 and 2 use.
package androidx.fragment.app

import android.app.SharedElementCallback
import android.view.View

open class Fragment(private val enterTransitionCallback: SharedElementCallback? = null) {
    open fun getEnterTransitionCallback(): SharedElementCallback? = enterTransitionCallback
}

/** A fragment operation; [c] completes one of its running [effects]. */
class Operation {
    val effects = mutableListOf<Any>()
    fun c(effect: Any) { effects.remove(effect) }
}

class AnimationInfo(val a: Operation)

/** An animation effect; it joins its operation's effects when made. */
class e_2(val c: AnimationInfo) { init { c.a.effects += this } }

/** A fragment's transition state: [c] is the fragment. */
class e2_2(val c: Fragment)

/** A transition record: [o] is true for a pop; [sharedElements] maps names to views. */
class n_2(val o: Boolean, val sharedElements: Map<String, View> = emptyMap())

class FragmentTransitionImpl {
    /** Tells [callback], if any, that the transition of [sharedElements] ended. */
    fun callSharedElementEnd(callback: SharedElementCallback?, sharedElements: Map<String, View>) {
        callback?.onSharedElementEnd(ArrayList(sharedElements.keys), ArrayList(sharedElements.values), null)
    }
}

object s1_2 { val a = FragmentTransitionImpl() }
