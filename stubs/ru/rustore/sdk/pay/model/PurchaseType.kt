// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the purchase type (one-step, or two-step with confirmation).
package ru.rustore.sdk.pay.model

enum class PurchaseType {
    ONE_STEP, TWO_STEP, UNDEFINED
}
