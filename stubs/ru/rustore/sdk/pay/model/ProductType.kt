// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the product type.
package ru.rustore.sdk.pay.model

enum class ProductType {
    CONSUMABLE_PRODUCT, NON_CONSUMABLE_PRODUCT, SUBSCRIPTION
}
