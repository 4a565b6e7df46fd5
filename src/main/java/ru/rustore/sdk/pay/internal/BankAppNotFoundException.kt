/*
 * Error for a bank app that cannot be found; only bankName stays readable, while the schema
 * appears just in the message.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.core.exception.RuStoreException

internal class BankAppNotFoundException(
    val bankName: String,
    bankSchema: String
) : RuStoreException("Cannot find bank app $bankName with schema $bankSchema")
