package transport

/** Asks its [owner] to reconnect. */
class ReconnectTask(val owner: Reconnectable)
