package events

/** Holds the [listener] that events go to. */
class EventHolder(val listener: Any?)
