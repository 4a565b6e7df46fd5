// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay), which no repository here serves:
// the common type of product and subscription purchase statuses.
package ru.rustore.sdk.pay.model

interface PurchaseStatus
