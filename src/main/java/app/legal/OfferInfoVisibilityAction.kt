/*
 * Shows the offer info label and sets the container's bottom padding from a dimension resource,
 * leaving its other padding sides at zero.
 */
package app.legal

import android.view.View
import app.resources.R

internal class OfferInfoVisibilityAction(
    private val fragment: CardRepository
) : () -> Unit {
    override fun invoke() {
        fragment.binding.offerInfoLabel.visibility = View.VISIBLE
        fragment.binding.offerInfoContainer.setPadding(
            0,
            0,
            0,
            fragment.resources.getDimensionPixelSize(R.dimen.offer_info_bottom_padding)
        )
    }
}
