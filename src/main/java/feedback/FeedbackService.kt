package feedback

/** The user's feedback to the program's makers. */
object FeedbackService {
    /** Told about the feedback the user sends; the host gives none in this build. */
    interface Callback
}
