package eventstore

fun interface StoreFunction {
    fun apply(o1: Any?): Any?
}
