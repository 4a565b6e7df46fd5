/*
 * Carries one ProductPurchaseStatusMapper, exposed read-only as productPurchaseStatusMapper.
 */
package app.payment

internal class ProductStatusHolder(val productPurchaseStatusMapper: ProductPurchaseStatusMapper)
