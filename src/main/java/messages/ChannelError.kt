/*
 * An error from a platform channel, with a code and optional details.
 */
package messages

class ChannelError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : Throwable(message)
