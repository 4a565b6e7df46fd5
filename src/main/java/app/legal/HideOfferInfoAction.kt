/*
 * Hides the offer info label when invoked, removing it from the layout.
 */
package app.legal

import android.view.View

class HideOfferInfoAction(private val binding: CardRepository) : () -> Unit {
    override fun invoke() { binding.viewBinding().offerInfoLabel.visibility = View.GONE }
}
