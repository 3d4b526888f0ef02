package state

/** Holds the call [options] that requests are sent with. */
class StateHolder(@JvmField val options: Any?)
