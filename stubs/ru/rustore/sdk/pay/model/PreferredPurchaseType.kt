// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the purchase type the app asks for.
package ru.rustore.sdk.pay.model

enum class PreferredPurchaseType {
    ONE_STEP, TWO_STEP
}
