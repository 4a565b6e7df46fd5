// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the status of a purchase made in the payment sheet.
package ru.rustore.sdk.pay.model

enum class ApplicationPurchaseStatus : PurchaseStatus {
    CREATED, INVOICE_CREATED, PAID, CONFIRMED, CANCELLED, REFUNDED, EXECUTING, REJECTED
}
