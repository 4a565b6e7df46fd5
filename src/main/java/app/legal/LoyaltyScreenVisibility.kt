/*
 * Shows or hides the save card screen according to a config's visible flag.
 */
package app.legal

import p9.RadarViewModel

internal class LoyaltyScreenVisibility(
    private val m: InvoiceDetailsViewModel,
) {
    suspend operator fun invoke(config: RadarViewModel) {
        // A null visible flag counts as hidden.
        m.welritecSaveCardScreenStateManager.update(
            if (config.visible == true) {
                ScreenVisibility.SHOW_SCREEN
            } else {
                ScreenVisibility.NOT_SHOW_SCREEN
            }
        )
    }
}
