package state

/** Where a submit or a load (a comment sent, a page of comments, a provider list) stands. */
enum class SubmitStatus {
    DEFAULT,
    PROGRESS,
    ERROR,
    SUCCESS;

    companion object {
        fun fromOrdinal(ordinal: Int): SubmitStatus = entries[ordinal]

        /** Nothing running: DEFAULT, as the settings' view models name it. */
        val IDLE: SubmitStatus get() = DEFAULT
    }
}
