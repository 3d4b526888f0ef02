// Stand-in for the firebase_remote_config Flutter plugin: options go to the Remote Config call it is given.
package io.flutter.plugins.firebase.firebaseremoteconfig

class FirebaseRemoteConfigPlugin(private val remoteConfig: (k6.g_2) -> Any?) {
    companion object {
        fun j(settings: Map<*, *>, config: z8.e_2, source: g5.i) = source.b(config.a(settings))

        fun e(options: k6.g_2, p: FirebaseRemoteConfigPlugin, source: g5.i) = source.b(p.remoteConfig(options))
    }
}
