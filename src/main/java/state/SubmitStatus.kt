package state

/** Where a load or a submission stands. */
enum class SubmitStatus {
    IDLE, PROGRESS, SUCCESS, ERROR
}
