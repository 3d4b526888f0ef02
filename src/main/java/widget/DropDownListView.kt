/*
 * Skips drawable state updates while resolveHoverRunnable is set; once it is null,
 * drawableStateChanged passes through to ListView again.
 */
package widget

import android.content.Context
import android.widget.ListView

/** A drop-down's list: while a hover runnable is pending, drawable state changes wait for it (TaskRunnable kind 23). */
class DropDownListView(context: Context) : ListView(context) {
    var resolveHoverRunnable: Runnable? = null

    public override fun drawableStateChanged() { if (resolveHoverRunnable == null) super.drawableStateChanged() }
}
