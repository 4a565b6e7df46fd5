package payment.finish

/** Where the sheet's purchase stands: idle, paid, finished, cancelled (each with its Success end), failed or abandoned. */
sealed interface PaylibState {
    object Idle : PaylibState
    sealed interface Paid : PaylibState {
        object Success : Paid
    }
    sealed interface Finished : PaylibState {
        object Success : Finished
    }
    sealed interface Cancelled : PaylibState {
        object Success : Cancelled
    }
    data class Failed(val throwable: Throwable?) : PaylibState
    object Abandoned : PaylibState
}
