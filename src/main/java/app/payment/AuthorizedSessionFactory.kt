/*
 * Pairs an Android context with a session deserializer; the provider is only a constructor
 * argument.
 */
package app.payment

import android.content.Context

internal class AuthorizedSessionFactory(
    private val context: Context,
    authorizedSessionProvider: AuthorizedSessionProvider,
    private val authorizedSessionDeserializer: AuthorizedSessionDeserializer,
)
