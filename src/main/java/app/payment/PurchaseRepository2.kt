/*
 * Holds the network and cached data sources alongside the purchase mappers.
 */
package app.payment

internal class PurchaseRepository2(
	val networkDataSource: NetworkDataSource,
	val cachedDataSource: CachedDataSource,
	val applicationPurchaseMapper: PurchaseMappers,
)
