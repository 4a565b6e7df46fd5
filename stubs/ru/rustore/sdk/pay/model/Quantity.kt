// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the quantity of a purchased product.
package ru.rustore.sdk.pay.model

@JvmInline
value class Quantity(val value: Int)
