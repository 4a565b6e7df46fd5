package app.payment

import android.view.View
import com.google.android.material.snackbar.Snackbar

/*
 * The coupon and bonus errors that the sheet shows (PaySheetErrorMessenger), and what it shows
 * them on.
 */

object CouponSelectionError : PaySheetError
object CouponUnselectError : PaySheetError
object CouponSelectLockedError : PaySheetError
object CouponUnselectLockedError : PaySheetError
object BonusSelectionError : PaySheetError
object BonusUnselectError : PaySheetError
object BonusSelectLockedError : PaySheetError
object BonusUnselectLockedError : PaySheetError

/** The sheet's screen whose view shows its messages. */
typealias PaySheetFragment = app.legal.CardRepository

val PaySheetFragment.rootView: View? get() = view

/** Shows a message at the bottom of a view's screen. */
object SnackbarHelper {
    fun show(view: View, text: String) = Snackbar.make(view, text, Snackbar.LENGTH_LONG).show()
}
