package state

/** Where a submit (a comment sent, a page of comments loaded) stands: nothing, running, failed. */
enum class SubmitStatus {
    DEFAULT,
    PROGRESS,
    ERROR;

    companion object {
        fun fromOrdinal(ordinal: Int): SubmitStatus = entries[ordinal]
    }
}
