// Stands in for androidx.fragment's Fragment and the transition classes that Dispatch ids 1 and 2 use.
package androidx.fragment.app

import android.app.SharedElementCallback
import android.view.View

open class Fragment(private val enterTransitionCallback: SharedElementCallback? = null) {
    open fun getEnterTransitionCallback(): SharedElementCallback? = enterTransitionCallback
}

/** A fragment operation on [fragment]; [completeEffect] completes one of its running [effects]. */
class Operation(val fragment: Fragment = Fragment()) {
    val effects = mutableListOf<Any>()
    /**
     * Only removes the effect; androidx's also completes the operation once no effects remain.
     */
    fun completeEffect(effect: Any) { effects.remove(effect) }
}

class AnimationInfo(val operation: Operation)

/** An animation effect; it joins its operation's effects when made. */
class AnimationEffect(val animationInfo: AnimationInfo) { init { animationInfo.operation.effects += this } }

/** A transition effect: [isPop] is true for a pop; [sharedElements] maps names to views. */
class TransitionEffect(val isPop: Boolean, val sharedElements: Map<String, View> = emptyMap())

class FragmentTransitionImpl {
    /** Tells [callback], if any, that the transition of [sharedElements] ended. */
    fun callSharedElementEnd(callback: SharedElementCallback?, sharedElements: Map<String, View>) {
        callback?.onSharedElementEnd(ArrayList(sharedElements.keys), ArrayList(sharedElements.values), null)
    }
}

object FragmentTransition { val PLATFORM_IMPL = FragmentTransitionImpl() }
