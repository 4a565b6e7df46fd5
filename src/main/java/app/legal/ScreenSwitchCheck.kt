/*
 * Requests invoice details again whenever the payment ways widget handler reports it is not ready,
 * and otherwise does nothing.
 */
package app.legal

import kotlinx.coroutines.CoroutineScope

internal class ScreenSwitchCheck(
    private val m: InvoiceDetailsViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (!m.paymentWaysWidgetHandler.isReady()) {
            m.fetchInvoiceDetails()
        }
    }
}
