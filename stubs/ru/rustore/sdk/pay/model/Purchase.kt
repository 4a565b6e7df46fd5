// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// a purchase of the user, as getPurchases lists it.
package ru.rustore.sdk.pay.model

import java.util.Date

sealed interface Purchase {
    val purchaseId: PurchaseId
    val orderId: OrderId?
    val status: PurchaseStatus
    val purchaseTime: Date?
}
