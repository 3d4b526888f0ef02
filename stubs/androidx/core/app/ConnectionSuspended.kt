// Stand-in for a class in androidx.core.app: holds the connection whose service was suspended.
package androidx.core.app

class ConnectionSuspended(val connection: Any)
