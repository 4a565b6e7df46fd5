/*
 * The install identifier as stored locally, with its version code and install date.
 */
package app.install

data class LocalInstallIdentifier(
    val installationId: String,
    val versionCode: CouponsListDto,
    val installationDate: Long,
)
