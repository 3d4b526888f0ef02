// Stand-in for the firebase_core Flutter plugin: options go to the app set-up it is given.
package io.flutter.plugins.firebase.core

class FlutterFirebaseCorePlugin(private val setUp: (k6.g_2) -> Any?) {
    companion object {
        fun n(plugin: FlutterFirebaseCorePlugin, options: k6.g_2, source: g5.i) = source.b(plugin.setUp(options))
    }
}
