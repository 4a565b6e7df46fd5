// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// a product id from the RuStore console.
package ru.rustore.sdk.pay.model

@JvmInline
value class ProductId(val value: String)
