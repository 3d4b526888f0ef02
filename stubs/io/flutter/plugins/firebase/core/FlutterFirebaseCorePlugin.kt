// Stand-in for the firebase_core Flutter plugin: options go to the app set-up it is given.
package io.flutter.plugins.firebase.core

import tasks.TaskSource

class FlutterFirebaseCorePlugin(private val setUp: (k6.g_2) -> Any?) {
    companion object {
        fun n(plugin: FlutterFirebaseCorePlugin, options: k6.g_2, source: TaskSource) = source.setResult(plugin.setUp(options))
    }
}
