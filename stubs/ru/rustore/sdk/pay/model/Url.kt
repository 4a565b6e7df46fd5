// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// a URL (payment pages, return links, bank logos).
package ru.rustore.sdk.pay.model

@JvmInline
value class Url(val value: String)
