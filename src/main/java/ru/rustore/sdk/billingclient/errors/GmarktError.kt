/*
 * Carries a server error's code, messages and trace id, and builds the exception message only from
 * the parts that are not null. For example, code 5 with only traceId t gives "GmarktError: code(5)
 * traceId(t)".
 */
package ru.rustore.sdk.billingclient.errors

internal data class GmarktError(
    val code: Int,
    val errorMessage: String?,
    val errorDescription: String?,
    val traceId: String?,
    val debugMessage: String?
) : GmarktException("GmarktError: " + listOfNotNull(
    "code($code)",
    errorMessage?.let { "errorMessage($it)" },
    errorDescription?.let { "errorDescription($it)" },
    traceId?.let { "traceId($it)" },
    debugMessage?.let { "debugMessage($it)" }
).joinToString(separator = " "))
