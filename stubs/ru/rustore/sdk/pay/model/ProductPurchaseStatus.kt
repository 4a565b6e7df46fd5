// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the status of a product purchase.
package ru.rustore.sdk.pay.model

enum class ProductPurchaseStatus : PurchaseStatus {
    INVOICE_CREATED, CANCELLED, PROCESSING, REJECTED, EXPIRED, PAID, CONFIRMED, REFUNDED, REVERSED
}
