// Stand-in for RevenueCat's GoogleDeviceIdentifiersFetcher: no ad service, so an ad id only when one is given.
package com.revenuecat.purchases.google.attribution

import android.app.Application

class GoogleDeviceIdentifiersFetcher(private val adId: String? = null) {
    companion object {
        fun getDeviceIdentifiers(f: GoogleDeviceIdentifiersFetcher, app: Application, completion: DeviceIdentifiersCallback) =
            completion.onIdentifiers(listOfNotNull(app.packageName, f.adId))
    }
}
