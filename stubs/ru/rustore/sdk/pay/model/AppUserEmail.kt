// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the user's e-mail for the receipt.
package ru.rustore.sdk.pay.model

@JvmInline
value class AppUserEmail(val value: String)
