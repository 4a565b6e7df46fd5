/*
 * Throwable data class carrying an error code, optional messages and optional metadata.
 */
package app.billing

import app.welritec.WelritecMeta

data class WelritecDomainException(
    val meta: WelritecMeta?,
    val code: Int,
    val errorMessage: String?,
    val errorDescription: String?,
) : Throwable()
