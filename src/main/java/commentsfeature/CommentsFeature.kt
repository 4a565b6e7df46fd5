package commentsfeature

/** Whether the program shows landscapes' comments (a switch of the build; on). */
object CommentsFeature {
    var enabled = true

    fun isEnabled(): Boolean = enabled
}
