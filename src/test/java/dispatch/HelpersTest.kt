/*
 * Checks Dispatch steps that bridge callbacks, futures and tasks. The steps cover Guava future
 * chaining and Media3 listener hand-offs. They also cover a purchases capability answer, channel
 * sends, Flutter Firebase plugin tasks and Firestore pigeon answers. The rest are function calls,
 * webview client forwarding and guarded value callbacks. run calls Dispatch with three arguments
 * and a step number. result adds a fresh TaskSource as the third argument and reads it, so a
 * failed step surfaces as an exception in the test.
 */
package dispatch

import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.preload.BasePreloadManager
import androidx.media3.exoplayer.source.preload.PreloadException
import callbacks.ValueCallback
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import com.google.firebase.FirebaseOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.revenuecat.purchases.google.attribution.DeviceIdentifiersCallback
import com.revenuecat.purchases.google.attribution.GoogleDeviceIdentifiersFetcher
import com.revenuecat.purchases.interfaces.Callback
import com.revenuecat.purchases_flutter.PurchasesFlutterPlugin
import io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore as Pigeon
import io.flutter.plugins.firebase.functions.FlutterFirebaseFunctionsPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi.WebViewClientImpl
import java.lang.reflect.Proxy
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import results.Failure
import results.Outcome
import tasks.TaskSource

private fun run(a: Any?, b: Any?, c: Any?, id: Int) = Dispatch(a, b, c, id).run()

/** Runs job [id] on [a], [b] and a new task source; returns its result. */
private fun result(a: Any?, b: Any?, id: Int): Any? = TaskSource().also { run(a, b, it, id) }.task.getResult()

class HelpersTest {

    @Test fun futureJobsSetTheSettableFuture() {
        val out = SettableFuture.create<Any?>()
        // Step 3 applies the async function to the input's 2 and sets out to 20.
        run(Futures.immediateFuture(2), out, AsyncFunction<Any?, Any?> { Futures.immediateFuture(it as Int * 10) }, 3)
        assertEquals(20, out.get())
        val set = SettableFuture.create<Any?>()
        var early: Boolean? = null
        // Step 4 runs the runnable before setting v, so the runnable still sees the future not
        // done.
        run(set, Runnable { early = set.isDone }, "v", 4)
        assertEquals(false to "v", early to set.get())
    }

    @Test fun mediaJobsTellTheirListeners() {
        val seen = ArrayList<Any?>()
        // Each listener appends what it receives, so seen equal to args shows every argument
        // passed on unchanged and in order.
        val args = listOf(Format(), DecoderReuseEvaluation(), Exception(), PreloadException("p"), object : MediaSource {})
        run(AudioRendererEventListener.EventDispatcher { f, e -> seen.addAll(listOf(f, e)) }, args[0], args[1], 5)
        run(DrmSessionEventListener.EventDispatcher(), DrmSessionEventListener { seen += it }, args[2], 6)
        run(BasePreloadManager<Any, Any> { e, s -> seen.addAll(listOf(e, s)) }, args[3], args[4], 7)
        assertEquals(args, seen)
    }

    @Test fun canMakePaymentsAnswersUnpaidOnce() {
        val answers = ArrayList<Boolean>()
        val cb = Callback<Boolean> { answers += it }
        val answered = AtomicBoolean()
        // The first two runs share answered, so only the first of them answers, with false; the
        // third has a fresh flag and answers true.
        run(b3.c_2(), answered, cb, 8)
        run(b3.c_2(true), answered, cb, 8)
        run(b3.c_2(true), AtomicBoolean(), cb, 8)
        assertEquals(listOf(false, true), answers)
    }

    @Test fun purchasesPluginSendsToItsChannel() {
        var sent: Any? = null
        // The plugin lambda receives method m and argument 1 unchanged.
        run(PurchasesFlutterPlugin { m, a -> sent = m to a }, "m", 1, 10)
        assertEquals("m" to 1, sent)
    }

    @Test fun firebaseJobsCompleteTheirSources() {
        val options = FirebaseOptions()
        // Each plugin step completes its source with what the plugin lambda returns; here V
        // becomes V!.
        assertEquals("V!", result(FlutterFirebaseAnalyticsPlugin { "$it!" }, "V", 16))
        assertEquals(listOf(options), result(FlutterFirebaseCorePlugin { listOf(it) }, options, 17))
        val crashlytics = FlutterFirebaseCrashlyticsPlugin { listOf(it) }
        assertEquals(listOf(mapOf(1 to 2)), result(crashlytics, mapOf(1 to 2), 18))
        val source = TaskSource()
        // Step 19 takes the source second and the options third, the reverse of step 18.
        run(crashlytics, source, options, 19)
        assertEquals(listOf(options), source.task.getResult())
        // Step 20 answers with the map's size, 1.
        assertEquals(1, result(mapOf(1 to 2), FirebaseRemoteConfig { it.size }, 20))
        assertEquals(listOf(options), result(options, FirebaseRemoteConfigPlugin { listOf(it) }, 21))
    }

    @Test fun firestoreJobsAnswerFromTheAppsFirestore() {
        val answers = ArrayList<Any?>()
        val app = Pigeon.FirestorePigeonFirebaseApp { listOf(it) }
        val request = Pigeon.PersistenceCacheIndexManagerRequest()
        val r = Pigeon.Result<Any?> { answers += it }
        // Steps 22 to 24 each answer through r with the app lambda applied to their second
        // argument.
        run(app, listOf(1), r, 22)
        run(app, request, r, 23)
        run(app, "q", r, 24)
        assertEquals(listOf(listOf(listOf(1)), listOf(request), listOf("q")), answers)
    }

    @Test fun functionsCallAnswersWithDataOrFailure() {
        val ok = FlutterFirebaseFunctionsPlugin { it["name"] }
        // The lambda looks up name, so a map naming f answers f.
        assertEquals("f", result(ok, mapOf("name" to "f"), 25))
        val error = IllegalStateException()
        val outcomes = ArrayList<Outcome>()
        // call reports through an Outcome on the calling thread: the value on success, or a
        // Failure holding the same exception when the lambda throws.
        ok.call(mapOf("name" to "g"), Runnable::run) { outcomes += it }
        FlutterFirebaseFunctionsPlugin { throw error }.call(mapOf<Any, Any>(), Runnable::run) { outcomes += it }
        assertEquals("g", outcomes[0].value)
        assertSame(error, (outcomes[1].value as Failure).exception)
    }

    @Test fun guardedBlocksAnswerTheirCallback() {
        // Steps 28 and 29 must behave alike; 29 is reached through the three-argument Dispatch
        // form.
        for (id in listOf(28, 29)) {
            val got = ArrayList<Any?>()
            val cb = object : ValueCallback {
                override fun onValue(value: Any?) { got += value }
                override fun onError(error: Throwable) { got += error.message }
            }
            // fired is the flag's starting value.
            val job = { fired: Boolean, block: () -> Any? ->
                if (id == 28) run(AtomicBoolean(fired), cb, block, 28) else Dispatch(AtomicBoolean(fired), cb, block).run()
            }
            job(false) { 1 }
            job(false) { error("bad") }
            // A flag already set skips the block, so ran is never added; the other two cases show
            // a value on success and the error message on a throw.
            job(true) { got.add("ran") }
            assertEquals(listOf(1, "bad"), got)
        }
    }
}

/**
 * Robolectric supplies a real Application and WebView for these steps.
 */
@RunWith(RobolectricTestRunner::class)
class HelpersAndroidTest {

    @Test fun identifiersFetcherGivesNoAdIdUnlessItHasOne() {
        val app = RuntimeEnvironment.getApplication()
        val got = ArrayList<List<String>>()
        val cb = DeviceIdentifiersCallback { got += it }
        run(GoogleDeviceIdentifiersFetcher(), app, cb, 9)
        // Without an ad id only the package name is passed; with one, ad follows it.
        run(GoogleDeviceIdentifiersFetcher("ad"), app, cb, 9)
        assertEquals(listOf(listOf(app.packageName), listOf(app.packageName, "ad")), got)
    }

    @Test fun webViewClientHandsRequestsToItsApi() {
        val view = WebView(RuntimeEnvironment.getApplication())
        val seen = ArrayList<Any>()
        val client = WebViewClientImpl { v, r -> seen.addAll(listOf(v, r)) }
        val type = WebResourceRequest::class.java
        // The request is built as a dynamic proxy whose equals is identity and whose other methods
        // return null, so assertEquals can match it.
        val request = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { p, m, a -> if (m.name == "equals") p === a[0] else null }
        val cert = object : ClientCertRequest() {
            override fun getKeyTypes() = null
            override fun getPrincipals() = null
            override fun getHost() = ""
            override fun getPort() = 0
            override fun proceed(key: PrivateKey?, chain: Array<X509Certificate>?) {}
            override fun ignore() {}
            override fun cancel() {}
        }
        run(client, view, request, 26)
        run(client, view, cert, 27)
        // Each step hands the view and then its request to the client lambda, in order.
        assertEquals(listOf(view, request, view, cert), seen)
    }
}
