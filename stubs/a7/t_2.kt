// Stand-in for Firestore's shrunk class of local-store lookups run as persistence steps.
package a7

import java.util.function.Supplier

/** Lookup [kind] on local store [store]: 23 tells if a bundle as new as metadata [arg] is saved, 24 finds named query [arg]. */
class t_2(private val store: f8.k_2, private val arg: Any, private val kind: Int) : Supplier<Any?> {
    override fun get(): Any? = if (kind == 23) {
        val meta = arg as c8.e_2
        store.bundles[meta.id]?.let { it.createTime >= meta.createTime } ?: false
    } else store.queries[arg]
}
