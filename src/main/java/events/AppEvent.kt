package events

/** Events the payment sheet tells the app about. */
sealed interface AppEvent {
    /** The payment server refused the session. */
    object UnauthorizedException : AppEvent
}
