/*
 * Holds the web authorization URL as an immutable value with data-class equality.
 */
package app.payment

import ru.rustore.sdk.pay.model.Url

public data class WebAuthState(public val authUrl: Url)
