// Stand-in for RevenueCat's callback for device identifiers.
package com.revenuecat.purchases.google.attribution

fun interface DeviceIdentifiersCallback {
    fun onIdentifiers(identifiers: List<String>)
}
