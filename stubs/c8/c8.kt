// Stand-in for Firestore's shrunk bundle package: the reader, metadata, loader and named queries.
package c8

import a8.u0_2
import java.io.InputStream
import org.json.JSONObject

/** Bundle metadata: id, creation time, and the bundle's [d] documents and [e] bytes. */
class e_2(val id: String, val createTime: Long, val d: Int, val e: Long)

/** A document element of a bundle. */
class Document(val key: String, val value: Any?)

/** A query target: [b] order, [c] filters, [d] path, [e] collection group, [f] limit, [g] start and [h] end bound. */
class Target(val b: Any?, val c: Any?, val d: Any?, val e: Any?, val f: Any?, val g: Any?, val h: Any?)

/** A bundled query: target [a] and limit type [b]. */
class BundledQuery(val a: Target, val b: Any?)

/** A named query saved from a bundle. */
class i(val b: BundledQuery)

/** Reads length-prefixed JSON elements from [b]; [e] counts the bytes read, [c] holds the metadata once read. */
class f_2(val b: InputStream) {
    var c: e_2? = null
    var e = 0L

    /** Fails the load: the bundle is malformed. */
    fun a(message: String) { throw IllegalArgumentException("Invalid bundle: $message") }

    /** The next element (metadata, a document, or other JSON), or null at the end of the stream. */
    fun c(): Any? {
        val length = StringBuilder()
        while (true) {
            val ch = b.read()
            if (ch < 0 && length.isEmpty()) return null
            if (ch == '{'.code) break
            if (ch !in '0'.code..'9'.code) a("Element length expected")
            length.append(ch.toChar())
        }
        val size = length.toString().toInt()
        val json = JSONObject("{" + String(b.readNBytes(size - 1), Charsets.UTF_8))
        e += length.length + size
        json.optJSONObject("metadata")?.let {
            return e_2(it.getString("id"), it.getLong("createTime"), it.getInt("totalDocuments"), it.getLong("totalBytes"))
        }
        return json.optJSONObject("document")?.let { Document(it.getString("name"), it.opt("fields")) } ?: json
    }
}

/** Loads the elements of bundle [meta] into local store [store]. */
class d_2(private val store: f8.k_2, private val meta: e_2) {
    private val documents = HashMap<Any?, Any?>()
    private var bytes = 0L

    /** Takes an [element] that came with [read] bytes; a document yields the progress so far. */
    fun a(element: Any?, read: Long): u0_2? {
        bytes += read
        if (element !is Document) return null
        documents[element.key] = element.value
        return u0_2(documents.size, meta.d, bytes, meta.e, null, 2)
    }

    /** Writes the loaded documents to the store and returns them as the changes. */
    fun b(): Map<Any?, Any?> = documents.also { store.documents.putAll(it) }
}
