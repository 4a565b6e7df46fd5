/*
 * Runs OfferInfoVisibilityAction on the fragment only while its view exists.
 */
package app.legal

internal class OfferInfoCheckAction(
    private val fragment: CardRepository
) : () -> Unit {
    override fun invoke() {
        val action = OfferInfoVisibilityAction(fragment)
        if (fragment.view != null) {
            action()
        }
    }
}
