package actions

/** An action waiting to be carried out with its [payload]. */
class PendingAction(val payload: Any?)
