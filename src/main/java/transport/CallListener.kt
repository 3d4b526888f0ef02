package transport

/** Told when a call is ready for more messages. */
fun interface CallListener { fun onReady() }
