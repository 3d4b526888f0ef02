// Stands in for androidx.core.app's shrunk c_2: holds the connection c whose service was suspended.
package androidx.core.app

class c_2(val c: Any)
