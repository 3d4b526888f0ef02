/*
 * Runs an analytics call and completes a task source with its return value, or with the Exception
 * it threw.
 */
package io.flutter.plugins.firebase.analytics

import tasks.TaskSource

/** Hands values to [analytics], which returns what the call gives back. */
class FlutterFirebaseAnalyticsPlugin(private val analytics: (String) -> Any?) {

    companion object {
        fun completeCall(plugin: FlutterFirebaseAnalyticsPlugin, value: String, source: TaskSource) {
            try { source.setResult(plugin.analytics(value)) } catch (e: Exception) { source.trySetException(e) }
        }
    }
}
