/*
 * Declares the fetches of an installation's id and token as tasks.
 */
package installations

import tasks.Task

/** Fetches this installation's id and auth token; the program hands in an implementation. */
interface InstallationsClient {
    fun fetchId(): Task
    fun fetchToken(): Task
}
