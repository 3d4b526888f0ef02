// Stand-in for the firebase_core Flutter plugin: options go to the app set-up it is given.
package io.flutter.plugins.firebase.core

import com.google.firebase.FirebaseOptions
import tasks.TaskSource

class FlutterFirebaseCorePlugin(private val setUp: (FirebaseOptions) -> Any?) {
    companion object {
        fun initializeApp(plugin: FlutterFirebaseCorePlugin, options: FirebaseOptions, source: TaskSource) = source.setResult(plugin.setUp(options))
    }
}
