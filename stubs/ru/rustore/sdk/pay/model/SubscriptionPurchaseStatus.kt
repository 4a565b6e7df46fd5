// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the status of a subscription purchase.
package ru.rustore.sdk.pay.model

enum class SubscriptionPurchaseStatus : PurchaseStatus {
    INVOICE_CREATED, CANCELLED, PROCESSING, REJECTED, EXPIRED, ACTIVE, PAUSED, TERMINATED, CLOSED
}
