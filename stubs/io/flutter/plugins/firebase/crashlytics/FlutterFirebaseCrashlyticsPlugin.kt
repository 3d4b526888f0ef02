// Stand-in for the firebase_crashlytics Flutter plugin: arguments go to the Crashlytics call it is given.
package io.flutter.plugins.firebase.crashlytics

import com.google.firebase.FirebaseOptions
import tasks.TaskSource

class FlutterFirebaseCrashlyticsPlugin(private val crashlytics: (Any?) -> Any?) {
    companion object {
        fun d(p: FlutterFirebaseCrashlyticsPlugin, arguments: Map<*, *>, source: TaskSource) = source.setResult(p.crashlytics(arguments))

        fun a(p: FlutterFirebaseCrashlyticsPlugin, source: TaskSource, options: FirebaseOptions) = source.setResult(p.crashlytics(options))
    }
}
