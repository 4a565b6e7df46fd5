/*
 * Carries the purchase plus the chosen coupons and bonus state, where null means nothing was
 * chosen.
 */
package app.payment

import ru.rustore.sdk.pay.model.PurchaseId

data class DiscountSelectionParams(
    val purchaseId: PurchaseId,
    val selectedCoupons: List<String>?,
    val bonusesSelectionState: BonusesSelectionState?
)
