package model

/** The install's identifier as the app uses it (app.install.InstallIdentifierResolver). */
data class InstallIdentifier(val installationId: String)
