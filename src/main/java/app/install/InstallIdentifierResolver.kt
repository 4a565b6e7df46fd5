/*
 * Returns the stored install identifier only while it matches the running version code.
 */
package app.install

import model.InstallIdentifier
import repository.LocalInstallIdentifierRepository
import repository.VersionCodeRepository

class InstallIdentifierResolver(
    private val localInstallIdentifierRepository: LocalInstallIdentifierRepository,
    private val versionCodeRepository: VersionCodeRepository,
) {

    fun resolveIdentifier(): InstallIdentifier? {
        val local = localInstallIdentifierRepository.getInstallIdentifier()
        val currentVersion = versionCodeRepository.getVersionCode()

        // With no stored record, or one saved under another version code, the result is null; the
        // old id is not reused.
        return if (local != null && local.versionCode == currentVersion) {
            InstallIdentifier(local.installationId)
        } else {
            null
        }
    }
}
