package events

/** Where the payment sheet tells the app about events. */
fun interface EventBus {
    fun send(event: AppEvent)
}
