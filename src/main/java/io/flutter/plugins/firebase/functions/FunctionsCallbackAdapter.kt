/*
 * One adapter implements seven callback interfaces. The method a caller invokes, plus kind for
 * execute, then and reply, decides how first and second are cast. apply loads a batch of stored
 * events across priorities and joins their metadata rows from SQLite. attachCompleter runs a
 * callback on an executor. create builds a VersionEntry from the Context. execute deletes events
 * or records dropped counts. then turns a Firestore aggregation result into a name map or sends a
 * client request. reply converts a channel reply into an Outcome or a finished work result.
 * Pairing the wrong kind with the wrong method fails with ClassCastException on the first cast.
 */
package io.flutter.plugins.firebase.functions

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build

import assertions.Assert

import callbacks.ResultCallback

import client.CallOptions
import client.Client

import com.google.firebase.FirebaseCommonRegistrar

import components.ComponentContainer
import components.ComponentFactory

import core.AggregationResponse
import core.FieldValue
import core.Logger

import delivery.Priority

import errors.ErrorCode
import errors.FirestoreException

import eventstore.EventMetadata
import eventstore.EventStoreDatabase
import eventstore.StoreFunction
import eventstore.StoredEvent

import extractors.ValueExtractor

import futures.Completer
import futures.Resolver

import guard.CriticalSection

import io.flutter.plugin.common.BasicMessageChannel

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import messages.ChannelError

import metrics.DropReason

import remote.RemoteStore

import replies.ReplyCallback

import requests.Request

import results.Empty
import results.Outcome

import runners.CompleterTask

import state.StateHolder

import tasks.CompletionListener
import tasks.Continuation
import tasks.Task
import tasks.Tasks

import transport.EventContext

import unnamed.StringConcat

import upload.Uploader

import versions.VersionEntry

import work.DirectExecutor
import work.FlagRunnable
import work.WorkFailure
import work.WorkRetry
import work.WorkSuccess

/**
 * Shared callback implementation; [kind] selects which behaviour the overloaded entry points use.
 */
class FunctionsCallbackAdapter(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val kind: Int
) :
    Continuation,
    CompletionListener,
    Resolver,
    BasicMessageChannel.Reply<Any?>,
    CriticalSection,
    StoreFunction,
    ComponentFactory {

    /**
     * Fixes kind at 3 for the executor/callback pair that attachCompleter casts from first and
     * second.
     */
    constructor(executor: Executor, callback: Function0<*>) : this(executor, callback, 3)

    // Fills the batch from every priority, then attaches the stored metadata to each event.
    override fun apply(db: Any?): Any? {
        val store = first as EventStoreDatabase
        val eventContext = second as EventContext
        val database = db as SQLiteDatabase
        val config = store.config
        // The requested priority is loaded first and may fill the whole batch on its own.
        val list = store.loadEvents(database, eventContext, config.loadBatchSize)
        // Remaining priorities are tried in enum declaration order. With batch size 10 and 7
        // already loaded, the next priority may add at most 3, and the loop stops once nothing is
        // left.
        for (priority in Priority.values()) {
            // Skips the priority already queried so its events are not loaded twice.
            if (priority != eventContext.priority) {
                val remaining = config.loadBatchSize - list.size
                if (remaining <= 0) {
                    break
                }
                list.addAll(store.loadEvents(database, eventContext.withPriority(priority), remaining))
            }
        }
        val metadataById = HashMap<Long, MutableSet<EventMetadata>>()
        // Builds a clause like "event_id IN (4,7,9)", with commas only between ids.
        val builder = StringBuilder("event_id IN (")
        for (index in 0 until list.size) {
            builder.append((list[index] as StoredEvent).id)
            if (index < list.size - 1) {
                builder.append(',')
            }
        }
        builder.append(')')
        // Columns are requested in the order event_id, name, value, matching the getLong(0),
        // getString(1) and getString(2) reads below.
        val cursor = database.query(
            "event_metadata", arrayOf("event_id", "name", "value"), builder.toString(),
            null, null, null, null
        )
        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                // Groups metadata rows by event id, creating each id's set on first sight.
                var set = metadataById[eventId]
                if (set == null) {
                    set = HashSet()
                    metadataById[eventId] = set
                }
                set.add(EventMetadata(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            // Runs even if reading a row throws, so the cursor is always released.
            cursor.close()
        }
        // A ListIterator lets set() replace events in place and keep their order.
        val iterator = list.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next() as StoredEvent
            val id = event.id
            // Events with no metadata rows are left untouched.
            if (!metadataById.containsKey(id)) {
                continue
            }
            val eventBuilder = event.event.toBuilder()
            for (metadata in metadataById[id]!!) {
                eventBuilder.addMetadata(metadata.name, metadata.value)
            }
            // The rebuilt event keeps the original id and context; only its metadata changes.
            iterator.set(StoredEvent(id, event.context, eventBuilder.build()))
        }
        // Returns the same list loadEvents produced, which addAll above requires to be mutable.
        return list
    }

    override fun attachCompleter(task: Completer): Any? {
        val executor = first as Executor
        val callback = second as Function0<*>
        // One flag is shared by the future listener and the CompleterTask.
        val completed = AtomicBoolean(false)

        val markCompleted = FlagRunnable(completed, 1)

        val future = task.future
        // The listener is attached only when the completer exposes a future.
        if (future != null) {
            future.addListener(markCompleted, DirectExecutor.INSTANCE)
        }

        // The callback runs on the supplied executor. This method returns Empty at once without
        // waiting for it.
        executor.execute(CompleterTask(completed, task, callback))

        return Empty.INSTANCE
    }

    override fun create(container: ComponentContainer): Any? {
        val name = first as String
        val extractor = second as ValueExtractor
        // The Context is fetched from the container, so it must be registered there.
        val context = container.get(Context::class.java) as Context
        val value: String
        when (extractor.kind) {
            // Kind 25 gives the target SDK as a decimal string, e.g. "34", or "" when
            // applicationInfo is null.
            25 -> {
                val applicationInfo = context.applicationInfo
                value = if (applicationInfo != null) {
                    applicationInfo.targetSdkVersion.toString()
                } else {
                    ""
                }
            }
            26 -> {
                val applicationInfo = context.applicationInfo
                // minSdkVersion exists from API 24; older devices yield "".
                value = if (applicationInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    applicationInfo.minSdkVersion.toString()
                } else {
                    ""
                }
            }
            // Features are checked in order tv, watch, auto, embedded, and the first match wins.
            // "embedded" is only checked on API 26 (O) and later; no match gives "".
            27 -> {
                val sdkInt = Build.VERSION.SDK_INT
                value = if (context.packageManager.hasSystemFeature("android.hardware.type.television")) {
                    "tv"
                } else if (context.packageManager.hasSystemFeature("android.hardware.type.watch")) {
                    "watch"
                } else if (context.packageManager.hasSystemFeature("android.hardware.type.automotive")) {
                    "auto"
                } else if (sdkInt >= Build.VERSION_CODES.O && context.packageManager.hasSystemFeature("android.hardware.type.embedded")) {
                    "embedded"
                } else {
                    ""
                }
            }
            else -> {
                // Any other kind reports the installing package, which PackageManager returns as
                // null when unknown; that case yields "".
                val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)
                value = if (installerPackageName != null) {
                    FirebaseCommonRegistrar.safeValue(installerPackageName)
                } else {
                    ""
                }
            }
        }
        return VersionEntry(name, value)
    }

    override fun execute(): Any? {
        when (kind) {
            // Kind 6 deletes the given event ids from the events table.
            6 -> {
                val uploader = first as Uploader
                val ids = second as Iterable<*>
                val store = uploader.eventStore as EventStoreDatabase
                // Nothing is executed for an empty id collection.
                if (ids.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + EventStoreDatabase.toIdList(ids)
                    store.getDatabase().compileStatement(sql).execute()
                }
                return null
            }
            else -> {
                // Every other kind treats second as a map from log source key to dropped-event
                // count and records each entry.
                val uploader = first as Uploader
                for (entry in (second as HashMap<*, *>).entries) {
                    val healthStore = uploader.healthStore
                    // Values must be boxed Int; they are widened to Long for the store.
                    val count = (entry.value as Int).toLong()
                    val key = entry.key as String
                    (healthStore as EventStoreDatabase).recordLogEventDropped(count, DropReason.INVALID_PAYLOD, key)
                }
                return null
            }
        }
    }

    @Throws(Exception::class)
    override fun then(task: Task): Any? {
        when (kind) {
            // Kind 1 turns an aggregation response into a map keyed by the caller's names.
            1 -> {
                val remoteStore = first as RemoteStore
                val aliasMap = second as HashMap<*, *>
                // On failure, UNAUTHENTICATED also invalidates the credentials provider's token;
                // in every failure case the task's exception is rethrown so the continuation fails
                // with it.
                if (!task.isSuccessful()) {
                    if (task.getException() is FirestoreException &&
                        (task.getException() as FirestoreException).code == ErrorCode.UNAUTHENTICATED
                    ) {
                        val credentials = remoteStore.credentials
                        synchronized(credentials.lock) {}
                        credentials.provider.invalidateToken()
                    }
                    throw task.getException()
                }
                val result = HashMap<String?, FieldValue?>()
                // Each server field key is translated through aliasMap. If aliasMap maps "a0" to
                // "total", the value stored under "a0" is returned under "total".
                val iterator = (task.getResult() as AggregationResponse).getResult().getFieldsMap().entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    // A key missing from aliasMap fails the hard assert, with the key formatted
                    // into the message.
                    Assert.hardAssert("%s not present in aliasMap", aliasMap.containsKey(entry.key), entry.key)
                    result[aliasMap[entry.key] as String?] = entry.value as FieldValue?
                }
                return result
            }
            else -> {
                // Other kinds expect the task result to be a Client. They send the request with
                // the holder's options and wrap the response in an already-completed task.
                val holder = first as StateHolder
                val request = second as Request
                return Tasks.forResult((task.getResult() as Client).send(request, holder.options as CallOptions))
            }
        }
    }

    override fun onComplete(task: Task) {
        // Ignores kind and hands the callback, plugin and finished task to the plugin's static
        // deliverOutcome.
        FlutterFirebaseFunctionsPlugin.deliverOutcome(first as ResultCallback, second as FlutterFirebaseFunctionsPlugin, task)
    }

    override fun reply(response: Any?) {
        val callback = first as ReplyCallback
        when (kind) {
            // Kind 4 treats a list longer than one as an error triple (code, message, details). A
            // shorter list is a success with Empty, and a non-list, including null, is a
            // connection error.
            4 -> {
                val channelName = second as String?
                if (response is List<*>) {
                    if (response.size > 1) {
                        val code = response[0] as String
                        val message = response[1] as String
                        val details = response[2] as String?
                        val failure = Logger.createFailure(ChannelError(code, message, details))
                        callback.invoke(Outcome(failure))
                    } else {
                        callback.invoke(Outcome(Empty.INSTANCE))
                    }
                } else {
                    // For channel "foo" this gives "Unable to establish connection on channel:
                    // 'foo'."
                    val message = StringConcat.join("Unable to establish connection on channel: '", channelName, "'.")
                    val failure = Logger.createFailure(ChannelError("channel-error", message, ""))
                    callback.invoke(Outcome(failure))
                }
            }
            else -> {
                // Other kinds finish the callback's worker exactly once per reply instead of
                // returning an Outcome.
                val worker = callback.worker
                val channelName = second as String?
                if (response is List<*>) {
                    if (response.size > 1) {
                        val code = response[0] as String
                        val message = response[1] as String
                        val details = response[2] as String?
                        val failure = Logger.createFailure(ChannelError(code, message, details))
                        val exception = Outcome.exceptionOrNull(failure)
                        exception?.message
                        worker.finish(WorkFailure())
                    } else if (response[0] == null) {
                        val failure = Logger.createFailure(
                            ChannelError(
                                "null-error",
                                "Flutter api returned null value for non-null return value.", ""
                            )
                        )
                        val exception = Outcome.exceptionOrNull(failure)
                        exception?.message
                        worker.finish(WorkFailure())
                    } else {
                        // true finishes with WorkSuccess and false with WorkRetry. A non-Boolean
                        // value fails the cast.
                        val succeeded = response[0] as Boolean
                        worker.finish(if (succeeded) WorkSuccess() else WorkRetry())
                    }
                } else {
                    val message = StringConcat.join("Unable to establish connection on channel: '", channelName, "'.")
                    val failure = Logger.createFailure(ChannelError("channel-error", message, ""))
                    val exception = Outcome.exceptionOrNull(failure)
                    exception?.message
                    worker.finish(WorkFailure())
                }
            }
        }
    }
}
