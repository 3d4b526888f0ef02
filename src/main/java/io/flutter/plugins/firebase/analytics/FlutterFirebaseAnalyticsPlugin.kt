package io.flutter.plugins.firebase.analytics

/** Hands values to [analytics], which returns what the call gives back. */
class FlutterFirebaseAnalyticsPlugin(private val analytics: (String) -> Any?) {

    companion object {
        fun v(plugin: FlutterFirebaseAnalyticsPlugin, value: String, source: g5.i) {
            try { source.b(plugin.analytics(value)) } catch (e: Exception) { source.trySetException(e) }
        }
    }
}
