/*
 * Sets a view's top padding to a dimension resource read through the activity, keeping its current
 * start, end and bottom padding.
 */
package welritec.payment.core

import android.view.View
import app.resources.DimenIds

class ChildPaddingApplier(
    @JvmField val activity: PaymentClient
) : Function1<View, Unit> {
    
    override fun invoke(childView: View) {
        val topPadding = activity.resources.getDimensionPixelSize(DimenIds.childPaddingTop)
        childView.setPaddingRelative(childView.paddingStart, topPadding, childView.paddingEnd, childView.paddingBottom)
    }
}
