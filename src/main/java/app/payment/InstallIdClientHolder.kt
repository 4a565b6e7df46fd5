/*
 * Holds an InstallIdentifierClient and exposes it through the read-only installIdentifierClient
 * property.
 */
package app.payment

class InstallIdClientHolder(
    val installIdentifierClient: InstallIdentifierClient
)
