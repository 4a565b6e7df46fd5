/*
 * Bundles an HttpClient with the product-purchase and purchase-id deserializers.
 */
package app.payment

internal class ProductPurchaseDependencies(
	val httpClient: HttpClient,
	val productPurchaseDtoDeserializer: ProductPurchaseDtoDeserializer,
	val purchaseIdDtoDeserializer: PurchaseIdDtoDeserializer
)
