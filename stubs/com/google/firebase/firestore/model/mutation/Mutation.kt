// Stand-in for Firestore's Mutation.
package com.google.firebase.firestore.model.mutation

/** A mutation writing [value] to document [key]. */
class Mutation(val key: Any?, val value: Any?)
