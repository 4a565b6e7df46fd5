/*
 * Objects mark events without data; data classes carry nullable ids, codes or messages and compare
 * equal by those values.
 */
package app.analytics

/** The payment sheet's analytics events. */
sealed interface AnalyticsEvent {
    object ScreenOpened : AnalyticsEvent
    object InvoiceFetched : AnalyticsEvent
    data class PurchaseId(val purchaseId: String?) : AnalyticsEvent
    data class FetchFailed(val errorCode: String?, val errorMessage: String?) : AnalyticsEvent
    data class ErrorCode(val errorCode: String?) : AnalyticsEvent
}
