/*
 * Picks a status mapper by the DTO's productType string and maps its status with it. An unknown
 * type is logged and thrown.
 */
package app.payment

import ru.rustore.sdk.pay.model.PurchaseStatus

internal class ProductPurchaseMapper(private val dependencies: PurchaseStatusMappers) : (PurchaseStatusDto) -> PurchaseStatus {

	override fun invoke(statusDto: PurchaseStatusDto): PurchaseStatus {
		// The match is exact and case-sensitive: CONSUMABLE and NON_CONSUMABLE share the product
		// mapper, while "consumable" falls through to the else branch.
		return when (statusDto.productType) {
			"CONSUMABLE",
			"NON_CONSUMABLE" -> dependencies.productPurchaseStatusMapper.map(statusDto.status)
			"APPLICATION" -> dependencies.applicationPurchaseStatusMapper.map(statusDto.status)
			"SUBSCRIPTION" -> dependencies.subscriptionPurchaseStatusMapper.map(statusDto.status)
			else -> {
				IllegalStateException("Unknown product type: ${statusDto.productType}").let {
					dependencies.nonFatalExceptionLogger.reportIfNotCancellation(it)
					throw it
				}
			}
		}
	}
}
