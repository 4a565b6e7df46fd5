/*
 * Turns each pay sheet error into a snackbar on the fragment's root view. Because the class is
 * itself a (PaySheetError) -> Unit, an instance can be passed directly as an error callback. Each
 * branch picks its own string for coupon or bonus, select or unselect, failed or locked.
 */
package app.payment

import resources.StringIds

/**
 * Shows a localized snackbar for [PaySheetError].
 */
class PaySheetErrorMessenger(
    private val fragment: PaySheetFragment,
) : (PaySheetError) -> Unit {

    override fun invoke(error: PaySheetError) {
        // Each branch reads rootView when the error arrives; if it is null, the error is dropped
        // and no snackbar appears.
        when (error) {
            is CouponSelectionError -> fragment.rootView?.let {
                SnackbarHelper.show(it, fragment.getString(StringIds.sdk_pay_coupon_selection_error))
            }
            is CouponUnselectError -> fragment.rootView?.let {
                SnackbarHelper.show(it, fragment.getString(StringIds.sdk_pay_coupon_unselect_error))
            }
            is CouponSelectLockedError -> fragment.rootView?.let {
                SnackbarHelper.show(it, fragment.getString(StringIds.sdk_pay_coupon_select_locked_message))
            }
            is CouponUnselectLockedError -> fragment.rootView?.let {
                SnackbarHelper.show(it, fragment.getString(StringIds.sdk_pay_coupon_unselect_locked_message))
            }
            is BonusSelectionError -> fragment.rootView?.let {
                SnackbarHelper.show(it, fragment.getString(StringIds.sdk_pay_bonuses_selection_error))
            }
            is BonusUnselectError -> fragment.rootView?.let {
                SnackbarHelper.show(it, fragment.getString(StringIds.sdk_pay_bonuses_unselect_error))
            }
            is BonusSelectLockedError -> fragment.rootView?.let {
                SnackbarHelper.show(it, fragment.getString(StringIds.sdk_pay_bonuses_select_locked_message))
            }
            is BonusUnselectLockedError -> fragment.rootView?.let {
                SnackbarHelper.show(it, fragment.getString(StringIds.sdk_pay_bonuses_unselect_locked_message))
            }
        }
    }
}
