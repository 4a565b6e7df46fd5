package app.payment

/**
 * Closed set of purchase states, so a when over it needs no else branch.
 */
sealed interface PurchaseModels {
    abstract class PurchaseHolder : PurchaseModels {
        var details: ApplicationPurchase? = null
    }

    /**
     * Модель покупки приложения.
     *
     * @param purchase Данные покупки {@see InvoiceInfo}.
     * @param user Данные пользователя {@see User}.
     */
    data class Product(val purchase: InvoiceInfo, val user: User?) : PurchaseModels

    /**
     * Single shared instance standing for the absence of any purchase.
     */
    object EmptyPurchase : PurchaseModels
}
