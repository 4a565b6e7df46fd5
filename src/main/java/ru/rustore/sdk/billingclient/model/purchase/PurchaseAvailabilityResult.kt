package ru.rustore.sdk.billingclient.model.purchase

import ru.rustore.sdk.core.exception.RuStoreException

/**
 * Статус проверки доступности покупки
 *
 */
sealed interface PurchaseAvailabilityResult {

    /**
     * Покупка доступна
     *
     */
    object Available: PurchaseAvailabilityResult

    /**
     * Покупка недоступна
     *
     * @constructor Создает экземпляр с указанием причины недоступности
     * @property cause Причина недоступности покупки
     *
     */
    data class Unavailable(
        val cause: RuStoreException,
    ) : PurchaseAvailabilityResult

    /**
     * Невозможно определить доступность покупки
     *
     */
    object Unknown : PurchaseAvailabilityResult
}
