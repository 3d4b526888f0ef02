// Stand-in for Firebase's shrunk component Provider.
package s8

fun interface b_2<T> { fun get(): T }
