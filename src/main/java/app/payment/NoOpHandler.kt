/*
 * Screen-event handler that ignores every event; reuse the shared companion instance.
 */
package app.payment

class NoOpHandler : Function1<ScreenEvent, Unit> {
    override fun invoke(event: ScreenEvent) {}

    companion object {
        val instance: NoOpHandler = NoOpHandler()
    }
}
