// Stand-in for the webview_flutter plugin's AndroidWebKitError.
package io.flutter.plugins.webviewflutter

class AndroidWebKitError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : Throwable(message)
