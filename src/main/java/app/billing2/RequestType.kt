package app.billing2

/**
 * What BillingService.requestPurchases is asked to load. No caller names a kind yet.
 */
enum class RequestType
