/*
 * Gathers the components an upload needs and counts how many were built and how many were
 * initialized. UploadComponents register in their constructor and count again in initialize, and
 * pending work runs only through processPending on the host's worker. The event database keeps raw
 * events and trigger uris in SQLite with write-ahead logging.
 */
package measurement

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.atomic.AtomicBoolean

/** Uploads the measurement data; TaskRunnable kind 9 creates and starts its components. */
class UploadController(val host: MeasurementHost) {
    /**
     * The lateinit fields throw UninitializedPropertyAccessException if read before assignment.
     */
    lateinit var notifier: UploadNotifier
    lateinit var database: EventDatabase
    lateinit var sessionStore: SessionStore
    lateinit var configStore: ConfigStore
    lateinit var connectivity: ConnectivityChecker
    lateinit var alarmScheduler: AlarmScheduler
    lateinit var trigger: UploadTrigger
    val configSource = host.config
    private val uploadConfig = UploadConfig()
    /**
     * Compared to see whether every component built was started: five UploadComponents built and
     * three initialized give 5 and 3.
     */
    var componentsRegistered = 0
    var componentsInitialized = 0
    val initialized = AtomicBoolean()
    /** Work waiting for [processPending]. */
    val pending = ArrayDeque<Runnable>()

    fun worker() = host.worker
    fun config() = uploadConfig
    fun logger() = host.logger
    /**
     * Runs in FIFO order until empty, so work added by a running task also runs now.
     */
    fun processPending() { worker().checkOnWorker(); while (pending.isNotEmpty()) pending.removeFirst().run() }
}

/** The settings the uploads read, from [configSource]. */
class UploadConfig { var configSource: MeasurementConfig? = null }

/** A component of the controller, counted when created and when initialized. */
open class UploadComponent(val controller: UploadController) : Component(controller.host) {
    /**
     * Runs in the base constructor, before the subclass body.
     */
    init { controller.componentsRegistered++ }
    /**
     * Counts each call, so initializing twice counts twice.
     */
    override fun initialize() { super.initialize(); controller.componentsInitialized++ }
}

/** The SQLite database of raw events and trigger uris. */
class EventDatabase(controller: UploadController) : UploadComponent(controller) {
    /**
     * onCreate runs only when the file is first made; version 1 with an empty onUpgrade keeps the
     * schema as created.
     */
    private val helper = object : SQLiteOpenHelper(host.context, NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE raw_events (name TEXT, timestamp INTEGER, elapsed_time INTEGER)")
            db.execSQL("CREATE TABLE trigger_uris (trigger_uri TEXT, timestamp_millis INTEGER)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
    fun prepare() = helper.setWriteAheadLoggingEnabled(true)
    /**
     * Checks the file without opening it, so onCreate is not triggered.
     */
    fun databaseExists() = host.context.getDatabasePath(NAME).exists()
    fun openDatabase(): SQLiteDatabase = helper.writableDatabase
    companion object { const val NAME = "measurement.db" }
}

/** Keeps the first open time; 0 until written. */
class SessionStore(controller: UploadController) : UploadComponent(controller) {
    val firstOpenTime = LongPref(host.prefs.store, "first_open_time")
}

class ConfigStore(controller: UploadController) : UploadComponent(controller)
class ConnectivityChecker(controller: UploadController, val kind: Int) : UploadComponent(controller)
class AlarmScheduler(controller: UploadController) : UploadComponent(controller)
/**
 * Notifier and trigger are not UploadComponents, so they are not counted.
 */
class UploadNotifier(val controller: UploadController)
class UploadTrigger(val controller: UploadController)
class UploadParams
class UploadTask(val host: MeasurementHost)
