/*
 * Something that can be told to reconnect, as ReconnectTask's owner is.
 */
package transport

fun interface Reconnectable { fun reconnect() }
