/*
 * Runs a HideOfferInfoAction on the fragment only while its view exists.
 */
package app.legal

internal class FragmentViewCheckAction(
    private val fragment: CardRepository
) : () -> Unit {
    override fun invoke() {
        val action = HideOfferInfoAction(fragment)
        if (fragment.view != null) {
            action()
        }
    }
}
