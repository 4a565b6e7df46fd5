/*
 * Checks that a requested discount change fits the current pay sheet and throws
 * RuStorePaymentCommonException when it does not. It reads the pay sheet event through the
 * repository holder's data source. It then checks the coupon part and the bonus part of the
 * request separately, and a null request field skips its check.
 */
package app.payment

import ru.rustore.sdk.pay.model.RuStorePaymentException

class DiscountAvailabilityCheck(
    private val paymentDependencies: DiscountRepositoryHolder,
    private val discountRequest: DiscountSelectionParams,
) : () -> Unit {
    override fun invoke() {
        val discount = paymentDependencies.discountRepository.dataSource.paySheetEventProvider.paySheetEvent()

        if (discount != null) {
            if (discountRequest.selectedCoupons != null) {
                // The SelectionAvailable and CancellationAvailable states both let the request
                // pass, and any other state throws.
                val isAvailable = discount.couponSelectionState is CouponSelectionState.SelectionAvailable ||
                    discount.couponSelectionState is CouponSelectionState.CancellationAvailable

                if (!isAvailable) {
                    throw RuStorePaymentException.RuStorePaymentCommonException("Coupons selection is unavailable")
                }
            }

            if (discountRequest.bonusesSelectionState != null) {
                val isAvailable = discount.bonusesInfo is BonusesInfo.SelectionAvailable ||
                    discount.bonusesInfo is BonusesInfo.CancellationAvailable

                if (!isAvailable) {
                    throw RuStorePaymentException.RuStorePaymentCommonException("Bonuses selection is unavailable")
                }
            }
        } else {
            // With no pay sheet event, the check fails even when both request fields are null.
            throw RuStorePaymentException.RuStorePaymentCommonException("Discount not available")
        }
    }
}
