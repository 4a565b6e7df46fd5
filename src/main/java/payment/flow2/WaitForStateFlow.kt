/*
 * Continues at once by calling proceed on the view model.
 */
package payment.flow2

internal suspend fun waitForStateFlow(viewModel: CardRepository) {
    viewModel.proceed()
}
