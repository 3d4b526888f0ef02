/*
 * Builds the measurement components around one host and a single worker thread, and checks that
 * each is created and initialized before use. Components reach shared state through host, run
 * their work by posting to worker, and verify the calling thread with checkOnWorker. Settings come
 * from MeasurementConfig flags, which fall back from a package key to a plain key to a default,
 * while the preferences persist booleans and longs.
 */
package measurement

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.Executors

/** Holds the measurement components; until [start] initializes them, the require checks fail. */
class MeasurementHost(val context: Context) {
    /**
     * Declared first, and properties initialize in order, so worker exists before any later
     * component is built.
     */
    val worker = Worker(this)
    val logger = MeasurementLogger(this)
    val prefs = MeasurementPrefs(context)
    val config = MeasurementConfig()
    val utils = MeasurementUtils(this)
    val manager = MeasurementManager(this)
    val uploadScheduler = UploadScheduler(this)
    private val client = ServiceClient(this)

    fun serviceClient(): ServiceClient = client

    /**
     * Only Components are initialized, in this order; prefs and config need no start, and a second
     * call sets the same flags again.
     */
    fun start() = listOf(worker, logger, utils, manager, uploadScheduler, client).forEach { it.initialize() }

    companion object {
        /**
         * A null fails with IllegalStateException.
         */
        fun requireCreated(x: Any?) { checkNotNull(x) { "Component not created" } }
        fun requireStarted(x: Component) = check(x.initialized) { "Component not initialized: ${x.javaClass.name}" }
    }
}

/** A part of the host that knows when it is initialized; its work runs on the host's worker. */
open class Component(val host: MeasurementHost) {
    var initialized = false
    open fun initialize() { initialized = true }
    fun checkInitialized() = check(initialized) { "Not initialized" }
    /**
     * Components ask the host's worker, whose override compares the current thread.
     */
    open fun checkOnWorker() = host.worker.checkOnWorker()
}

/** Runs what is posted to it, in order, on one thread. */
class Worker(host: MeasurementHost) : Component(host) {
    @Volatile private var thread: Thread? = null
    /**
     * The factory records each thread it makes; the executor starts that thread on the first post,
     * so until then thread is null and every worker check fails.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "measurement").apply { isDaemon = true; thread = this } }
    fun post(task: Runnable) = executor.execute(task)
    /**
     * Compares by identity with the recorded thread.
     */
    override fun checkOnWorker() = check(Thread.currentThread() === thread) { "Call expected from worker thread" }
}

class MeasurementLogger(host: MeasurementHost) : Component(host) {
    val error = LogLevel(); val warning = LogLevel(); val info = LogLevel(); val debug = LogLevel(); val verbose = LogLevel()
}

/** One log level; it keeps every message logged at it. */
class LogLevel {
    val logged = mutableListOf<String>()
    fun log(msg: String) { logged += msg }
    /**
     * For example, logArgs(1, 2, "sent") stores "sent: 1, 2".
     */
    fun logArg(arg: Any?, msg: String) = log("$msg: $arg")
    fun logArgs(a: Any?, b: Any?, msg: String) = log("$msg: $a, $b")
}

/** The persisted flags, in [store]. */
class MeasurementPrefs(context: Context) {
    val store: SharedPreferences = context.getSharedPreferences("measurement", Context.MODE_PRIVATE)
    val backgrounded = BooleanPref(store, "backgrounded")
}

class BooleanPref(private val store: SharedPreferences, private val key: String) {
    /**
     * apply updates memory at once and writes to disk in the background.
     */
    fun set(value: Boolean) = store.edit().putBoolean(key, value).apply()
}

class LongPref(private val store: SharedPreferences, private val key: String) {
    /**
     * Gives 0 when the key was never set.
     */
    fun get() = store.getLong(key, 0L)
    fun set(value: Long) = store.edit().putLong(key, value).apply()
}

/** Settings: a flag set in [values] under "package/name" or "name" replaces its default. */
class MeasurementConfig {
    val values = mutableMapOf<String, Any>()
    var skipSessionEnd = false
    /** Packages that upload with the default latency. */
    var overrides = setOf<String>()
    fun shouldSkipSessionEnd() = skipSessionEnd
    fun isEnabled(packageName: String?, flag: Flag) = value(packageName, flag) as Boolean
    fun getLong(packageName: String, flag: Flag) = value(packageName, flag) as Long
    /**
     * The package-specific key wins, then the plain key, then the flag's default: with
     * "com.a/batch_upload" true and "batch_upload" false, isEnabled("com.a", BATCH_UPLOAD) is true
     * and isEnabled(null, BATCH_UPLOAD) is false. A stored value of another type fails at the
     * cast.
     */
    private fun value(packageName: String?, flag: Flag) = flag.get(packageName?.let { values["$it/${flag.name}"] } ?: values[flag.name])
}

/** Facts about the app and the remote service; an [eligibility] of 1 lets the app register triggers. */
class MeasurementUtils(host: MeasurementHost) : Component(host) {
    var remoteVersion = 0
    var eligibility = 0L
    fun serviceVersion() = remoteVersion
    fun triggerEligibility() = eligibility
    fun isPackageAllowed(packageName: String, allowed: Set<String>) = packageName in allowed
}

/** Runs the app's background tasks; [activeTask] is the one running. */
class MeasurementManager(host: MeasurementHost) : Component(host) {
    @Volatile var activeTask: ManagerTask? = null
}

/** A task the manager runs on its own thread (kind 3 registers triggers); it becomes the active task. */
class ManagerTask(val manager: MeasurementManager, val kind: Int) : Runnable {
    @Volatile var cancelled = false
    fun cancel() { cancelled = true }
    /**
     * A task cancelled before it runs never becomes active; cancelling later leaves activeTask as
     * it is.
     */
    override fun run() { if (!cancelled) manager.activeTask = this }
}

/** Keeps the minimum latency in ms of the next batch upload; -1 while none is scheduled. */
class UploadScheduler(host: MeasurementHost) : Component(host) {
    var latency = -1L
    fun schedule(latency: Long) { this.latency = latency }
}

/** A setting with a default: get(value) gives value, or the default when value is null. */
class Flag(val name: String, private val default: Any) {
    /**
     * Only null falls back, so a stored false or 0 is kept.
     */
    fun get(value: Any?): Any = value ?: default
}

object Flags {
    val BATCH_UPLOAD = Flag("batch_upload", false)
    val BATCH_UPLOAD_LATENCY = Flag("batch_upload_latency", 5000L)
    val TRIGGER_URI_MAX_AGE = Flag("trigger_uri_max_age", 86400000L)
    val BATCH_UPLOAD_DELAY = Flag("batch_upload_delay", 5000L)
}
