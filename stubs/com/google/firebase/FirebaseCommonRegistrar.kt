// Stand-in for Firebase's FirebaseCommonRegistrar: a value made safe for a "name/value" entry.
package com.google.firebase

object FirebaseCommonRegistrar {

    fun safeValue(value: String): String = value.replace(' ', '_').replace('/', '_')
}
