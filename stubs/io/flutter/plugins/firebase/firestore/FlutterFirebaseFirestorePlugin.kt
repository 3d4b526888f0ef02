// Stand-in for the cloud_firestore Flutter plugin and its Pigeon messages: requests go to the app's Firestore.
package io.flutter.plugins.firebase.firestore

import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp as App
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore.Result

@Suppress("UNCHECKED_CAST")
object FlutterFirebaseFirestorePlugin {
    fun H(app: App, indexes: List<*>, result: Result<*>) = (result as Result<Any?>).success(app.firestore(indexes))

    fun persistenceCacheIndexManagerRequest(app: App, request: GeneratedAndroidFirebaseFirestore.PersistenceCacheIndexManagerRequest, result: Result<*>) =
        (result as Result<Any?>).success(app.firestore(request))

    fun L(app: App, name: String, result: Result<*>) = (result as Result<Any?>).success(app.firestore(name))
}

class GeneratedAndroidFirebaseFirestore {
    /** An app; its Firestore takes a request and returns the answer. */
    class FirestorePigeonFirebaseApp(val firestore: (Any?) -> Any?)

    class PersistenceCacheIndexManagerRequest

    fun interface Result<T> {
        fun success(result: T)
    }
}
