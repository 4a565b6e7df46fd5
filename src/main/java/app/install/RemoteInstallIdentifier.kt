/*
 * The install identifier in its remote form, with version code and install date.
 */
package app.install

data class RemoteInstallIdentifier(
    val installationId: String,
    val versionCode: CouponsListDto,
    val installationDate: Long,
)
