package app.payment

/**
 * Throws the exception that the owner's error factory builds for the event.
 */
class ThrowErrorAction(
    private val owner: ErrorModule,
    private val event: ScreenEvent,
) {

    operator fun invoke() {
        // The call never returns normally; the factory's exception always propagates to the
        // caller.
        throw owner.errorFactory.create(event)
    }
}
