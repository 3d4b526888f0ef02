// Stand-in for Firebase's analytics connector: its interface and the implementation that logs events.
package com.google.firebase.analytics.connector

import android.os.Bundle

/**
 * Declares no methods here, unlike Firebase's AnalyticsConnector, which declares logEvent.
 */
interface AnalyticsConnector

/** Logs events, here kept in [events] as origin, name and parameters. */
class AnalyticsConnectorImpl : AnalyticsConnector {
    val events = ArrayList<Triple<String, String, Bundle>>()
    fun logEvent(origin: String, name: String, params: Bundle) { events.add(Triple(origin, name, params)) }
}
