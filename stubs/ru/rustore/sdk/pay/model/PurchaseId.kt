// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the id RuStore gives a purchase.
package ru.rustore.sdk.pay.model

@JvmInline
value class PurchaseId(val value: String)
