package signin

/** Told that the [owner] connection was signed out. */
class SignOutCallback(val owner: Any)
