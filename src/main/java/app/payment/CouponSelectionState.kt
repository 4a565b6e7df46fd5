/*
 * Models the coupon selection states for a screen: idle, or selection or cancellation, each either
 * available or unavailable. The secondary constructors convert domain coupons with toUiModels. The
 * cancellation states also keep the subset whose selected flag is set.
 */
package app.payment

sealed interface CouponSelectionState {
    object Idle : CouponSelectionState

    data class SelectionAvailable(
        val all: List<CouponUiModel>
    ) : CouponSelectionState {
        /** The coupons offered, none selected (as the discount mapper builds it). */
        constructor(coupons: List<Coupon>, unit: Unit = Unit) : this(coupons.toUiModels(emptyList()))
    }

    data class CancellationAvailable(
        val all: List<CouponUiModel>,
        val selectedCoupons: List<CouponUiModel>
    ) : CouponSelectionState {
        /**
         * toUiModels runs twice here, once for all and once for the filtered selection. The
         * trailing Unit parameter keeps this JVM signature distinct from the primary constructor,
         * since both take a List after erasure.
         */
        constructor(coupons: List<Coupon>, selected: List<Bonus>, unit: Unit = Unit) :
            this(coupons.toUiModels(selected), coupons.toUiModels(selected).filter { it.selected })
    }

    data class SelectionUnavailable(
        val all: List<CouponUiModel>
    ) : CouponSelectionState {
        /**
         * Uses the same conversion as SelectionAvailable, with no bonuses marked as selected.
         */
        constructor(coupons: List<Coupon>, unit: Unit = Unit) : this(coupons.toUiModels(emptyList()))
    }

    data class CancellationUnavailable(
        val all: List<CouponUiModel>,
        val selectedCoupons: List<CouponUiModel>
    ) : CouponSelectionState {
        constructor(coupons: List<Coupon>, selected: List<Bonus>, unit: Unit = Unit) :
            this(coupons.toUiModels(selected), coupons.toUiModels(selected).filter { it.selected })
    }
}
