package app.operation

/** An operation of the payment SDK, which may end in an error. */
class Operation {
    /** Gathers the error that an operation ends with. */
    class ErrorBuilder {
        private var current: Throwable? = null
        val error: Throwable? get() = current

        fun setError(error: Throwable) {
            current = error
        }
    }
}
