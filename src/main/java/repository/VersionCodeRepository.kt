package repository

import app.install.CouponsListDto

/** The app's current version code. */
interface VersionCodeRepository {
    fun getVersionCode(): CouponsListDto
}
