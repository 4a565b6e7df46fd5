package purchasepayload

import purchase.PurchaseState

/** A purchase state the polling got, with the server's message. */
data class PurchaseStatePayload(
    val state: PurchaseState,
    val message: String?,
)
