/*
 * Groups the purchase status and purchase type mappers into one dependency.
 */
package app.payment

class PurchaseMappers(
    val purchaseStatusMapper: PurchaseStatusMapper,
    val purchaseTypeMapper: PurchaseTypeEntityMapper,
)
