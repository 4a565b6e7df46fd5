package events

/** What the payment sheet tells about a purchase: its payment was cancelled. */
sealed interface PurchaseEvents {
    data class Cancel(val purchaseId: String?) : PurchaseEvents
}

/** Where the sheet sends purchase events. */
fun interface PurchaseEventSink {
    fun dispatch(events: PurchaseEvents)
}
