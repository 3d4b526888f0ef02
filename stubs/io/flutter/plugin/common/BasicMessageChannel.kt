// Stand-in for the Flutter embedding's BasicMessageChannel (its reply callback).
package io.flutter.plugin.common

/**
 * Has no messenger, name, codec or send, unlike Flutter's BasicMessageChannel.
 */
class BasicMessageChannel {

    fun interface Reply<T> {
        fun reply(response: T)
    }
}
