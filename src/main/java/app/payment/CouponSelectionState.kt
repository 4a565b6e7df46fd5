package app.payment

/**
 * Idle carries no coupons; every other state carries the full list.
 */
sealed interface CouponSelectionState {
    object Idle : CouponSelectionState

    data class SelectionAvailable(
        val all: List<CouponUiModel>
    ) : CouponSelectionState

    /**
     * Cancellation states also carry the subset currently selected.
     */
    data class CancellationAvailable(
        val all: List<CouponUiModel>,
        val selectedCoupons: List<CouponUiModel>
    ) : CouponSelectionState

    /**
     * Unavailable variants keep the list visible while selection or cancellation is blocked.
     */
    data class SelectionUnavailable(
        val all: List<CouponUiModel>
    ) : CouponSelectionState

    data class CancellationUnavailable(
        val all: List<CouponUiModel>,
        val selectedCoupons: List<CouponUiModel>
    ) : CouponSelectionState
}
