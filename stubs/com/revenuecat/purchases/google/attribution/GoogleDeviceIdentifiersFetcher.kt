// Stand-in for RevenueCat's GoogleDeviceIdentifiersFetcher: no ad service, so an ad id only when one is given.
package com.revenuecat.purchases.google.attribution

import android.app.Application

class GoogleDeviceIdentifiersFetcher(private val adId: String? = null) {
    companion object {
        fun a(f: GoogleDeviceIdentifiersFetcher, app: Application, completion: vb.k_2) =
            completion.a(listOfNotNull(app.packageName, f.adId))
    }
}
