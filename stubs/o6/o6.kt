// Stand-in for Firebase's shrunk analytics connector: its interface and the implementation that logs events.
package o6

import android.os.Bundle

interface b_2

/** Logs events, here kept in [events] as origin, name and parameters. */
class c_2 : b_2 {
    val events = ArrayList<Triple<String, String, Bundle>>()
    fun a(origin: String, name: String, params: Bundle) { events.add(Triple(origin, name, params)) }
}
