/*
 * Sets the fragment's background view to the stored color when invoked.
 */
package app.legal

internal class BackgroundColorAction(
    private val fragment: CardRepository,
    private val color: Int,
) : () -> Unit {
    override fun invoke() {
        fragment.binding.backgroundView.setBackgroundColor(color)
    }
}
