// Stand-in for Play services' shrunk TaskCompletionSource: the project's TaskSource under its shrunk name.
package g5

class i : tasks.TaskSource() {

    /** Sets the result; a source already complete is an error. */
    fun b(value: Any?) = check(trySetResult(value)) { "Task is already complete" }
}
