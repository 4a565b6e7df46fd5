// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the app's free text passed with a purchase.
package ru.rustore.sdk.pay.model

@JvmInline
value class DeveloperPayload(val value: String)
