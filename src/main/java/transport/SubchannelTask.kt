package transport

/** Work on a [subchannel]. */
class SubchannelTask(val subchannel: Any)
