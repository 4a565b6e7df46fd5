package app.payment

/**
 * No-op consumer of error screen events.
 */
object NoOpErrorConsumer {

    /**
     * The event is deliberately ignored, and the call has no side effects.
     */
    operator fun invoke(event: ScreenEvent) {
    }
}
