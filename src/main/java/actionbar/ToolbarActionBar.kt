/*
 * Wraps a Toolbar as an action bar; its menu is the toolbar's own menu, which windowCallback
 * fills.
 */
package actionbar

import android.view.Menu
import android.view.Window
import androidx.appcompat.widget.Toolbar

/** An action bar shown by [toolbar]; [windowCallback] fills its menu (TaskRunnable kind 20). */
class ToolbarActionBar(private val toolbar: Toolbar, val windowCallback: Window.Callback) {
    fun obtainMenu(): Menu = toolbar.menu
}
