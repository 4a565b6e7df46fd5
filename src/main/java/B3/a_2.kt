package B3

/** A provider of one value of the payment library's dependency graph (the root of its provider types). */
interface a_2 {
    fun get(): Any?
}
