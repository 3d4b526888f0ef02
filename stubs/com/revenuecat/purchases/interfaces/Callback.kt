// Stand-in for RevenueCat's Callback.
package com.revenuecat.purchases.interfaces

fun interface Callback<T> {
    fun onReceived(result: T)
}
