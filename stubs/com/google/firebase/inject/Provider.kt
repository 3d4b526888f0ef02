// Stand-in for Firebase's component Provider.
package com.google.firebase.inject

fun interface Provider<T> { fun get(): T }
