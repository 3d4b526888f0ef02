// Stands in for androidx.fragment's Fragment and the shrunk transition classes that Dispatch ids 1 and 2 use.
package androidx.fragment.app

import android.app.SharedElementCallback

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

/** A transition record: [o] is true for a pop. */
class n_2(val o: Boolean)

class FragmentTransitionImpl

object s1_2 { val a = FragmentTransitionImpl() }
