// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the order id the app gives a purchase.
package ru.rustore.sdk.pay.model

@JvmInline
value class OrderId(val value: String)
