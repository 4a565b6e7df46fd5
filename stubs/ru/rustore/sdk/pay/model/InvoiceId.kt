// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the id of a purchase's invoice.
package ru.rustore.sdk.pay.model

@JvmInline
value class InvoiceId(val value: String)
