/*
 * Groups the purchase repository and purchase-event source; only this module constructs it.
 */
package app.payment

class PurchaseRepositories internal constructor(
    val repository: PurchaseRepository,
    val purchaseEventRepository: DataSourceHolder2,
)
