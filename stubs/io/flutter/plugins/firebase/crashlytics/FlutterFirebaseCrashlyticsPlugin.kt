// Stand-in for the firebase_crashlytics Flutter plugin: arguments go to the Crashlytics call it is given.
package io.flutter.plugins.firebase.crashlytics

class FlutterFirebaseCrashlyticsPlugin(private val crashlytics: (Any?) -> Any?) {
    companion object {
        fun d(p: FlutterFirebaseCrashlyticsPlugin, arguments: Map<*, *>, source: g5.i) = source.b(p.crashlytics(arguments))

        fun a(p: FlutterFirebaseCrashlyticsPlugin, source: g5.i, options: k6.g_2) = source.b(p.crashlytics(options))
    }
}
