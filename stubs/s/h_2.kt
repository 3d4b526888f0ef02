// Stand-in for a shrunk callback: takes a block's value or its error.
package s

interface h_2 {
    fun a(value: Any?)

    fun c(error: Throwable)
}
