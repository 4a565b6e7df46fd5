package ru.rustore.sdk.billingclient.model.common

/**
 * Уникальный идентификатор вашего приложения
 *
 * @constructor Создает экземпляр по заданному идентификатору
 *
 * @property value Уникальный идентификатор вашего приложения
 *
 */
@JvmInline
value class ConsoleApplicationId(
    val value: String
)
