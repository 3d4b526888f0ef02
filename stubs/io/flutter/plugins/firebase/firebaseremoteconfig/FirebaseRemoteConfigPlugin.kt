// Stand-in for the firebase_remote_config Flutter plugin: options go to the Remote Config call it is given.
package io.flutter.plugins.firebase.firebaseremoteconfig

import com.google.firebase.FirebaseOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import tasks.TaskSource

class FirebaseRemoteConfigPlugin(private val remoteConfig: (FirebaseOptions) -> Any?) {
    companion object {
        fun setConfigSettings(settings: Map<*, *>, config: FirebaseRemoteConfig, source: TaskSource) = source.setResult(config.setConfigSettings(settings))

        fun e(options: FirebaseOptions, p: FirebaseRemoteConfigPlugin, source: TaskSource) = source.setResult(p.remoteConfig(options))
    }
}
