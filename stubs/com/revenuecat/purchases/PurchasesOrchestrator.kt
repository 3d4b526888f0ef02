// Stand-in for RevenueCat's canMakePayments step: answers from the billing client, once.
package com.revenuecat.purchases

import com.revenuecat.purchases.interfaces.Callback
import java.util.concurrent.atomic.AtomicBoolean

object `PurchasesOrchestrator$Companion$canMakePayments$2$1` {
    fun b(client: b3.c_2, answered: AtomicBoolean, callback: Callback<Boolean>) {
        if (!answered.getAndSet(true)) callback.onReceived(client.canMakePayments)
    }
}
