// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the app's own user id passed with a purchase.
package ru.rustore.sdk.pay.model

@JvmInline
value class AppUserId(val value: String)
