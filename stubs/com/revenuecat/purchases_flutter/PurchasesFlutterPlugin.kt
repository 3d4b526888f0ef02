// Stand-in for RevenueCat's Flutter plugin: sends methods and arguments to its channel.
package com.revenuecat.purchases_flutter

class PurchasesFlutterPlugin(private val channel: (String, Any?) -> Unit) {
    companion object {
        fun b(plugin: PurchasesFlutterPlugin, method: String, arguments: Any?) = plugin.channel(method, arguments)
    }
}
