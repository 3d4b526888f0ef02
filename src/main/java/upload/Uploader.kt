package upload

/** [eventStore] holds the events to send, [healthStore] counts dropped ones. */
class Uploader(@JvmField val eventStore: Any, @JvmField val healthStore: Any)
