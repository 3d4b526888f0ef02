// Stand-in for Remote Config's FirebaseRemoteConfig: applies settings, returning the outcome.
package com.google.firebase.remoteconfig

fun interface FirebaseRemoteConfig {
    fun setConfigSettings(settings: Map<*, *>): Any?
}
