// Stand-in for Firestore's shrunk mutation class.
package h8

/** A mutation writing [b] to document [a]. */
class h_2(val a: Any?, val b: Any?)
