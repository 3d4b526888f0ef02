// Stand-in for RevenueCat's shrunk callback for device identifiers.
package vb

fun interface k_2 {
    fun a(identifiers: List<String>)
}
