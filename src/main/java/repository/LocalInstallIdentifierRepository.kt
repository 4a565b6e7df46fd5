package repository

import app.install.LocalInstallIdentifier

/** Reads the install identifier stored on the device, null when none is stored. */
interface LocalInstallIdentifierRepository {
    fun getInstallIdentifier(): LocalInstallIdentifier?
}
