package menus

/** The framework's menu builder, which pauses and resumes item-change dispatch. */
typealias MenuBuilder = com.android.internal.view.menu.MenuBuilder
