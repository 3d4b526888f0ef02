/*
 * Runs one small unit of work per instance, picked by the integer id in a single when over the
 * three untyped constructor arguments, with each branch casting them to the types it needs. Most
 * branches forward the arguments unchanged to a static helper of a media, fragment, Firebase,
 * Flutter plugin or web view class. The rest carry their logic inline: logging a personalization
 * assignment from remote config, writing mutations, looking up named queries, loading bundles,
 * allocating a listen target and guarding a value callback with a flag. Instances share no state
 * of their own, and a run reads only the fields set at construction. A wrong pairing of id and
 * argument types fails at that branch's cast.
 */
package dispatch

import androidx.fragment.app.AnimationEffect
import androidx.fragment.app.FragmentTransition
import androidx.fragment.app.Operation
import androidx.fragment.app.TransitionEffect
import androidx.media3.common.Format
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.preload.BasePreloadManager
import androidx.media3.exoplayer.source.preload.PreloadException
import callbacks.ValueCallback
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.firebase.FirebaseOptions
import com.google.firebase.Timestamp
import com.google.firebase.analytics.connector.AnalyticsConnector
import com.google.firebase.analytics.connector.AnalyticsConnectorImpl
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.LoadBundleTaskProgress
import com.google.firebase.firestore.bundle.BundleLoader
import com.google.firebase.firestore.bundle.BundleMetadata
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.bundle.NamedQuery
import com.google.firebase.firestore.core.AsyncEventListener
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.core.Query
import com.google.firebase.firestore.core.Target
import com.google.firebase.firestore.local.AllocatedTarget
import com.google.firebase.firestore.local.LocalStore
import com.google.firebase.firestore.local.LocalStoreLookup
import com.google.firebase.firestore.local.LocalWriteResult
import com.google.firebase.firestore.local.QueryPurpose
import com.google.firebase.firestore.local.SaveBundle
import com.google.firebase.firestore.local.TargetData
import com.google.firebase.firestore.local.WriteMutations
import com.google.firebase.firestore.model.mutation.Mutation
import com.google.firebase.firestore.util.Logger
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.PersonalizationListener
import com.revenuecat.purchases.`PurchasesOrchestrator$Companion$canMakePayments$2$1`
import com.revenuecat.purchases.google.attribution.DeviceIdentifiersCallback
import com.revenuecat.purchases.google.attribution.GoogleDeviceIdentifiersFetcher
import com.revenuecat.purchases.interfaces.Callback
import com.revenuecat.purchases_flutter.PurchasesFlutterPlugin
import errors.ErrorCode
import errors.FirestoreException
import io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore
import io.flutter.plugins.firebase.functions.FlutterFirebaseFunctionsPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import java.io.IOException
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import tasks.TaskSource
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

/** Runnable that runs one of several small tasks, chosen by [id], on its three arguments. */
class Dispatch(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val id: Int,
) : Runnable {

    /**
     * Builds the guarded-callback task with id 29, which run handles in its else branch. The
     * function is stored as a Lambda, so one that is not a Kotlin lambda object fails this cast at
     * construction.
     */
    constructor(
        fired: AtomicBoolean,
        callback: ValueCallback,
        function: Function0<*>,
    ) : this(fired, callback, function as kotlin.jvm.internal.Lambda<*>, 29)

    /**
     * The id is matched on every call and the fields never change, so running one instance twice
     * repeats the same branch on the same objects.
     */
    override fun run() {
        when (id) {
            0 -> {
                // An assignment is logged only when the analytics connector is present and both
                // the personalization metadata and the configs JSON objects hold at least one
                // entry. Otherwise the branch does nothing.
                val assigner = first as PersonalizationListener
                val key = second as String
                val payload = third as ConfigContainer
                val holder = assigner.personalization
                // The connector is read from the holder's provider on each run; when it yields
                // null, nothing is logged.
                val interop = holder.analyticsConnector.get() as AnalyticsConnector?
                if (interop != null &&
                    payload.personalizationMetadata.length() >= 1 &&
                    payload.configs.length() >= 1
                ) {
                    // optJSONObject gives null when key has no metadata entry or its value is not
                    // a JSON object, so parameters without personalization stop here.
                    val entry = payload.personalizationMetadata.optJSONObject(key)
                    if (entry != null) {
                        // A missing or empty choiceId ends the branch without logging.
                        val choiceId = entry.optString("choiceId")
                        if (choiceId.isNotEmpty()) {
                            val assigned = holder.loggedChoiceIds
                            var changed: Boolean
                            // The compare and the store happen under the map's lock, so when two
                            // runs race with the same choice for one key, only one sees changed.
                            // Example: key k with c1 logs, k with c1 again logs nothing, then k
                            // with c2 logs and replaces c1.
                            synchronized(assigned) {
                                changed = choiceId != assigned[key]
                                if (changed) assigned[key] = choiceId
                            }
                            if (changed) {
                                val params =
                                    Bundle().apply {
                                        putString("arm_key", key)
                                        // The arm value is the config value stored under the same
                                        // key as the metadata entry.
                                        putString("arm_value", payload.configs.optString(key))
                                        putString(
                                            "personalization_id",
                                            entry.optString("personalizationId"),
                                        )
                                        // armIndex falls back to -1 when the entry has no such
                                        // field.
                                        putInt("arm_index", entry.optInt("armIndex", -1))
                                        putString("group", entry.optString("group"))
                                    }
                                // The cast requires the implementation class, whose logEvent takes
                                // the origin string as its first argument.
                                val connector = interop as AnalyticsConnectorImpl
                                connector.logEvent("fp", "personalization_assignment", params)
                                val exposure =
                                    Bundle().apply { putString("_fpid", choiceId) }
                                // A second event that carries only the choice id is logged after
                                // the assignment event, under the same origin.
                                connector.logEvent("fp", "_fpc", exposure)
                            }
                        }
                    }
                }
            }
            1 -> {
                val container = first as ViewGroup
                val v = second as View
                val info = third as AnimationEffect
                // The view transition ends before the effect is completed.
                container.endViewTransition(v)
                // The effect is completed through the operation that owns its animation info.
                info.animationInfo.operation.completeEffect(info)
            }
            2 -> {
                val f = first as Operation
                val l = second as Operation
                val t = third as TransitionEffect
                val inFragment = f.fragment
                val outFragment = l.fragment
                val isPop = t.isPop
                val impl = FragmentTransition.PLATFORM_IMPL
                // When isPop is set, the enter-transition callback comes from l's fragment,
                // otherwise from f's. It is told that the shared elements' transition ended.
                val callback = if (isPop) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
                // The platform implementation receives the chosen callback together with the
                // effect's shared element views.
                impl.callSharedElementEnd(callback, t.sharedElements)
            }
            // Forwards to Util in the order source future, settable future, async function; the
            // casts fix that order.
            3 -> Util.transformFutureAsync(first as ListenableFuture<*>, second as SettableFuture<Any?>, third as AsyncFunction<Any?, Any?>)
            // The third argument is passed uncast, so any value or null reaches the helper.
            4 -> Util.postOrRunWithCompletion(first as SettableFuture<Any?>, second as Runnable, third)
            // The dispatcher, the new format and the decoder reuse evaluation are forwarded in
            // that order.
            5 -> AudioRendererEventListener.EventDispatcher.inputFormatChanged(
                first as AudioRendererEventListener.EventDispatcher,
                second as Format,
                third as DecoderReuseEvaluation,
            )
            // The dispatcher, the target listener and the error are forwarded in that order.
            6 -> DrmSessionEventListener.EventDispatcher.drmSessionManagerError(
                first as DrmSessionEventListener.EventDispatcher,
                second as DrmSessionEventListener,
                third as Exception,
            )
            // The manager, the preload error and the media source it concerns are forwarded in
            // that order.
            7 -> BasePreloadManager.notifyError(
                first as BasePreloadManager<*, *>,
                second as PreloadException,
                third as MediaSource,
            )
            // Arguments are forwarded as given, with the flag second and the Boolean callback
            // third.
            8 -> `PurchasesOrchestrator$Companion$canMakePayments$2$1`.b(
                first as b3.c_2,
                second as AtomicBoolean,
                third as Callback<Boolean>,
            )
            // The fetcher, the application and the callback are forwarded in that order.
            9 -> GoogleDeviceIdentifiersFetcher.getDeviceIdentifiers(
                first as GoogleDeviceIdentifiersFetcher,
                second as Application,
                third as DeviceIdentifiersCallback,
            )
            10 -> {
                val plugin = first as PurchasesFlutterPlugin
                val jsonResult = second as String
                val result = third
                // result is passed without a cast, so its type is left to the helper.
                PurchasesFlutterPlugin.b(plugin, jsonResult, result)
            }
            11 -> {
                val f = first as AsyncEventListener
                val data = second
                // The error may be null; data goes through uncast.
                val error = third as FirestoreException?
                // While f is muted, the result and error are dropped and the callback is not
                // called.
                if (!f.muted) f.eventListener.onEvent(data, error)
            }
            12 -> {
                val sync = first as FirestoreClient
                val mutations = second as List<*>
                val source = third as TaskSource
                val store = sync.syncEngine
                // assertCallback runs first, labeled with the operation name, before anything is
                // written locally.
                store.assertCallback("writeMutations")
                val localStore = store.localStore
                // One timestamp is passed once for the whole batch, so every mutation in it gets
                // the same local write time.
                val timestamp = Timestamp(Date())
                // Each mutation's document key is collected; the set drops duplicates, so two
                // mutations to one document add one key.
                val keys = HashSet<Any?>()
                @Suppress("UNCHECKED_CAST")
                val typed = mutations as List<Mutation>
                for (mutation in typed) {
                    keys.add(mutation.key)
                }
                // The local write runs as one persistence transaction, and its result supplies
                // both the batch id and the changed documents.
                val result =
                    localStore.persistence.runTransaction(
                        "Locally write mutations",
                        WriteMutations(localStore, keys, mutations, timestamp, 1),
                    ) as LocalWriteResult
                val batchId = result.batchId
                val callbacks = store.mutationUserCallbacks
                // The callback map for the current user is created on first use. The batch id maps to the
                // source so the write can be completed once the batch is acknowledged.
                @Suppress("UNCHECKED_CAST")
                var batchCallbacks = callbacks[store.currentUser] as MutableMap<Any?, Any?>?
                if (batchCallbacks == null) {
                    batchCallbacks = HashMap()
                    callbacks[store.currentUser] = batchCallbacks
                }
                // If this user already maps the same batch id, the earlier source is replaced.
                batchCallbacks[batchId] = source
                // Local changes are applied before the write pipeline is filled.
                store.emitNewSnapsAndNotifyLocalStore(result.changes, null)
                store.remoteStore.fillWritePipeline()
            }
            13 -> {
                val sync = first as FirestoreClient
                val name = second as String
                val source = third as TaskSource
                val localStore = sync.localStore
                // The lookup by name runs in its own persistence transaction.
                val query =
                    localStore.persistence.runTransaction("Get named query", LocalStoreLookup(localStore, name, 24)) as NamedQuery?
                if (query != null) {
                    val bundledQuery = query.bundledQuery
                    val target = bundledQuery.target
                    // The Query is rebuilt with limitType taken from the bundled query and every
                    // other part from its target.
                    source.setResult(
                        Query(
                            target.path,
                            target.collectionGroup,
                            target.filters,
                            target.orderBy,
                            target.limit,
                            bundledQuery.limitType,
                            target.startAt,
                            target.endAt,
                        ),
                    )
                } else {
                    // A missing name resolves the task with null instead of failing it.
                    source.setResult(null)
                }
            }
            14 -> {
                val sync = first as FirestoreClient
                val reader = second as BundleReader
                // The stream is captured up front so that the finally block closes it on every
                // path: load, skip or failure.
                val stream = reader.stream
                val source = third as LoadBundleTask
                val store = sync.syncEngine
                val localStore = store.localStore
                val persistence = localStore.persistence
                try {
                    // Metadata is read lazily. If the reader has none yet, the first element must
                    // be a BundleMetadata, and bytesRead is reset to 0 so progress counts only the
                    // bytes after it.
                    var meta = reader.metadata
                    if (meta == null) {
                        val element = reader.readElement()
                        if (element !is BundleMetadata) {
                            reader.abort("Expected first element in bundle to be a metadata object")
                            throw NullPointerException()
                        }
                        meta = element
                        reader.metadata = meta
                        reader.bytesRead = 0L
                    }
                    // When the "Has newer bundle" lookup returns true, nothing is loaded and the
                    // task resolves at once with all documents and bytes reported as done.
                    if (!(persistence.runTransaction("Has newer bundle", LocalStoreLookup(localStore, meta, 23)) as Boolean)) {
                        // Initial progress is zero documents and zero bytes out of the bundle's
                        // totals.
                        source.updateProgress(LoadBundleTaskProgress(0, meta.totalDocuments, 0L, meta.totalBytes, null, 2))
                        val loader = BundleLoader(localStore, meta)
                        // elemDone holds bytesRead after the previous element, so each addElement
                        // gets just that element's size. Example: bytesRead 120 and then 300
                        // passes sizes 120 and 180.
                        var elemDone: Long = 0
                        while (true) {
                            if (reader.metadata == null) {
                                val firstElement = reader.readElement()
                                if (firstElement !is BundleMetadata) {
                                    reader.abort("Expected first element in bundle to be a metadata object")
                                    throw NullPointerException()
                                }
                                reader.metadata = firstElement
                                reader.bytesRead = 0L
                            }
                            val element = reader.readElement()
                            // A null element marks the end of the bundle. Until then each element
                            // goes to the loader, and progress is pushed only when the loader
                            // returns some.
                            if (element != null) {
                                val bytesRead = reader.bytesRead
                                val prog = loader.addElement(element, bytesRead - elemDone)
                                if (prog != null) source.updateProgress(prog)
                                elemDone = bytesRead
                            } else {
                                // At the end, the loaded changes are applied and emitted before
                                // the bundle metadata is saved, and only then does the task
                                // resolve.
                                val changes = loader.applyChanges()
                                store.emitNewSnapsAndNotifyLocalStore(changes, null)
                                persistence.runTransaction("Save bundle", SaveBundle(localStore, meta, 0))
                                // Final progress reports the loaded documents and bytes as equal
                                // to the bundle's totals.
                                source.setResult(
                                    LoadBundleTaskProgress(
                                        meta.totalDocuments,
                                        meta.totalDocuments,
                                        meta.totalBytes,
                                        meta.totalBytes,
                                        null,
                                        3,
                                    ),
                                )
                                break
                            }
                        }
                    } else {
                        source.setResult(
                            LoadBundleTaskProgress(
                                meta.totalDocuments,
                                meta.totalDocuments,
                                meta.totalBytes,
                                meta.totalBytes,
                                null,
                                3,
                            ),
                        )
                    }
                } catch (e: Exception) {
                    // Any exception, including one raised after an abort on bad metadata, is
                    // logged and then fails the task as INVALID_ARGUMENT wrapping the cause. A
                    // failure before the end of the stream means applyChanges is never called.
                    Logger.log(2, "Firestore", "Loading bundle failed : %s", e)
                    source.setException(
                        FirestoreException(
                            "Bundle failed to load",
                            ErrorCode.INVALID_ARGUMENT,
                            e,
                        ),
                    )
                } finally {
                    // An error while closing is only logged, so it never replaces the task's
                    // result or exception.
                    try {
                        stream.close()
                    } catch (e: IOException) {
                        Logger.log(2, "SyncEngine", "Exception while closing bundle", e)
                    }
                }
            }
            15 -> {
                val localStore = first as LocalStore
                val holder = second as AllocatedTarget
                val query = third as Target
                // Target ids advance by 2 per allocation, so every id from this generator keeps
                // the parity of its start. Example: nextId 4 gives this target 4 and leaves 6.
                val id = localStore.targetIdGenerator.nextId
                localStore.targetIdGenerator.nextId = id + 2
                // The holder receives both the id and the TargetData built from it.
                holder.targetId = id
                // The target is stamped with the current listen sequence number and the LISTEN
                // purpose before it is added to the target cache.
                val target =
                    TargetData(
                        query,
                        id,
                        localStore.persistence.listenSequence().currentSequenceNumber(),
                        QueryPurpose.LISTEN,
                    )
                holder.targetData = target
                localStore.targetCache.addTargetData(target)
            }
            16 -> {
                val plugin = first as FlutterFirebaseAnalyticsPlugin
                val value = second as String
                val taskCompletionSource = third as TaskSource
                // The plugin, the value and the task source are forwarded in that order.
                FlutterFirebaseAnalyticsPlugin.completeCall(plugin, value, taskCompletionSource)
            }
            17 -> {
                val plugin = first as FlutterFirebaseCorePlugin
                val options = second as FirebaseOptions
                val taskCompletionSource = third as TaskSource
                // The plugin, the options and the task source are forwarded in that order.
                FlutterFirebaseCorePlugin.initializeApp(plugin, options, taskCompletionSource)
            }
            18 -> {
                val plugin = first as FlutterFirebaseCrashlyticsPlugin
                val arguments = second as Map<*, *>
                val taskCompletionSource = third as TaskSource
                // The plugin, the argument map and the task source are forwarded in that order.
                FlutterFirebaseCrashlyticsPlugin.d(plugin, arguments, taskCompletionSource)
            }
            19 -> {
                val plugin = first as FlutterFirebaseCrashlyticsPlugin
                val taskCompletionSource = second as TaskSource
                val firebaseOptions = third as FirebaseOptions
                // Here the task source comes before the options, unlike branch 17.
                FlutterFirebaseCrashlyticsPlugin.a(plugin, taskCompletionSource, firebaseOptions)
            }
            20 -> {
                val settings = first as Map<*, *>
                val config = second as FirebaseRemoteConfig
                val taskCompletionSource = third as TaskSource
                // The settings map comes first and the plugin is not involved.
                FirebaseRemoteConfigPlugin.setConfigSettings(settings, config, taskCompletionSource)
            }
            21 -> {
                val options = first as FirebaseOptions
                val plugin = second as FirebaseRemoteConfigPlugin
                val taskCompletionSource = third as TaskSource
                // The options come before the plugin in this call.
                FirebaseRemoteConfigPlugin.e(options, plugin, taskCompletionSource)
            }
            22 -> {
                val app = first as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp
                val list = second as List<*>
                val callback = third as GeneratedAndroidFirebaseFirestore.Result<*>
                // The app, the list and the result callback are forwarded in that order.
                FlutterFirebaseFirestorePlugin.H(app, list, callback)
            }
            23 -> {
                val app =
                    first as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp
                val request =
                    second as
                        GeneratedAndroidFirebaseFirestore.PersistenceCacheIndexManagerRequest
                val callback = third as GeneratedAndroidFirebaseFirestore.Result<*>
                // The app, the index manager request and the result callback are forwarded in that
                // order.
                FlutterFirebaseFirestorePlugin.persistenceCacheIndexManagerRequest(app, request, callback)
            }
            24 -> {
                val app = first as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp
                val name = second as String
                val result = third as GeneratedAndroidFirebaseFirestore.Result<*>
                // The app, the name and the result callback are forwarded in that order.
                FlutterFirebaseFirestorePlugin.L(app, name, result)
            }
            25 -> {
                val plugin = first as FlutterFirebaseFunctionsPlugin
                val arguments = second as Map<*, *>
                val taskCompletionSource = third as TaskSource
                // The plugin, the argument map and the task source are forwarded in that order.
                FlutterFirebaseFunctionsPlugin.completeCall(plugin, arguments, taskCompletionSource)
            }
            26 -> {
                val client = first as WebViewClientProxyApi.WebViewClientImpl
                val webView = second as WebView
                val webResourceRequest = third as WebResourceRequest
                // The client, the web view and the resource request are forwarded in that order.
                WebViewClientProxyApi.WebViewClientImpl.e(client, webView, webResourceRequest)
            }
            27 -> {
                val client = first as WebViewClientProxyApi.WebViewClientImpl
                val webView = second as WebView
                val clientCertRequest = third as ClientCertRequest
                // The client, the web view and the certificate request are forwarded in that
                // order.
                WebViewClientProxyApi.WebViewClientImpl.onReceivedClientCertRequest(client, webView, clientCertRequest)
            }
            28 -> {
                // Unlike the else branch, this branch takes any Function0, not only a Lambda.
                val fired = first as AtomicBoolean
                val cb = second as ValueCallback
                val block = third as Function0<*>
                // fired is read once before the block runs. If it is already set, neither the
                // block nor cb is called. Anything thrown by the block or by cb.onValue goes to cb.onError,
                // never out of run.
                if (!fired.get()) {
                    // The block's return value, null included, is handed to cb.onValue.
                    try { cb.onValue(block()) } catch (t: Throwable) { cb.onError(t) }
                }
            }
            else -> run {
                // This branch serves id 29 from the secondary constructor and any other id. The
                // block was stored as Lambda and is cast back to Function0 to call it.
                val fired = first as AtomicBoolean
                val cb = second as ValueCallback
                // If third is not a Lambda, this cast fails before fired is read, and because it
                // sits outside the try, the exception leaves run instead of reaching cb.onError.
                val block = third as kotlin.jvm.internal.Lambda<*>
                if (!fired.get()) {
                    try { cb.onValue((block as Function0<*>)()) } catch (t: Throwable) { cb.onError(t) }
                }
            }
        }
    }
}
