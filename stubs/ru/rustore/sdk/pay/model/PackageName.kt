// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// a bank application's package name.
package ru.rustore.sdk.pay.model

@JvmInline
value class PackageName(val value: String)
