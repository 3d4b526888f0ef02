// Stand-in for Firestore's bundle package: the reader, metadata, loader and named queries.
package com.google.firebase.firestore.bundle

import com.google.firebase.firestore.LoadBundleTaskProgress
import com.google.firebase.firestore.core.Target
import com.google.firebase.firestore.local.LocalStore
import java.io.InputStream
import org.json.JSONObject

/** Bundle metadata: id, creation time, and the bundle's documents and bytes. */
class BundleMetadata(val id: String, val createTime: Long, val totalDocuments: Int, val totalBytes: Long)

/** A document element of a bundle. */
class BundleDocument(val key: String, val value: Any?)

/** A bundled query: its [target] and [limitType]. */
class BundledQuery(val target: Target, val limitType: Any?)

/** A named query saved from a bundle. */
class NamedQuery(val bundledQuery: BundledQuery)

/** Reads length-prefixed JSON elements from [stream]; [bytesRead] counts the bytes read, [metadata] holds the metadata once read. */
class BundleReader(val stream: InputStream) {
    /**
     * This stub's readElement never sets this; Firestore's reader reads the metadata element and
     * keeps it itself.
     */
    var metadata: BundleMetadata? = null
    var bytesRead = 0L

    /** Fails the load: the bundle is malformed. */
    fun abort(message: String) { throw IllegalArgumentException("Invalid bundle: $message") }

    /** The next element (metadata, a document, or other JSON), or null at the end of the stream. */
    fun readElement(): Any? {
        val length = StringBuilder()
        while (true) {
            val ch = stream.read()
            if (ch < 0 && length.isEmpty()) return null
            if (ch == '{'.code) break
            if (ch !in '0'.code..'9'.code) abort("Element length expected")
            length.append(ch.toChar())
        }
        val size = length.toString().toInt()
        val json = JSONObject("{" + String(stream.readNBytes(size - 1), Charsets.UTF_8))
        bytesRead += length.length + size
        json.optJSONObject("metadata")?.let {
            return BundleMetadata(it.getString("id"), it.getLong("createTime"), it.getInt("totalDocuments"), it.getLong("totalBytes"))
        }
        // Only metadata and document elements are decoded here; named queries, document metadata
        // and unknown elements come back as raw JSON, where Firestore decodes the first two and
        // rejects unknown ones.
        return json.optJSONObject("document")?.let { BundleDocument(it.getString("name"), it.opt("fields")) } ?: json
    }
}

/** Loads the elements of bundle [meta] into local store [store]. */
class BundleLoader(private val store: LocalStore, private val meta: BundleMetadata) {
    private val documents = HashMap<Any?, Any?>()
    private var bytes = 0L

    /** Takes an [element] that came with [read] bytes; a document yields the progress so far. */
    fun addElement(element: Any?, read: Long): LoadBundleTaskProgress? {
        bytes += read
        if (element !is BundleDocument) return null
        documents[element.key] = element.value
        return LoadBundleTaskProgress(documents.size, meta.totalDocuments, bytes, meta.totalBytes, null, 2)
    }

    /** Writes the loaded documents to the store and returns them as the changes. */
    fun applyChanges(): Map<Any?, Any?> = documents.also { store.documents.putAll(it) }
}
