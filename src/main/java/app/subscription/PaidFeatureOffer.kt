package app.subscription

import rs.core.event.EventSignal

/**
 * The offer of the full version for a paid feature, shown by the window's native UI
 * (WindowController.createPaidFeatureOffer) for a product group.
 */
abstract class PaidFeatureOffer(val groupId: String, val productId: String?, val offerKind: Int) {
    private var closeable = true
    private var productGroup: String? = null

    /** Dispatched when the offer is closed. */
    val onFinish = EventSignal()

    fun setCloseable(value: Boolean) {
        closeable = value
    }

    fun isCloseable(): Boolean = closeable

    fun setProductGroup(value: String) {
        productGroup = value
    }

    fun getProductGroup(): String? = productGroup

    /** Shows the offer; [onAccept] runs when the user takes it. */
    abstract fun open(onAccept: () -> Unit)
}
