/*
 * Holds the credentials a remote store uses, each with its own lock.
 */
package remote

class RemoteStore(@JvmField val credentials: Credentials)

class Credentials(@JvmField val provider: TokenProvider) {
    @JvmField val lock = Any()
}

/** Hands out auth tokens; an invalidated one is fetched anew. */
fun interface TokenProvider {
    fun invalidateToken()
}
