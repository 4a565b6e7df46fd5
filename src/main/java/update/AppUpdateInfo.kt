package update

/** The store's answer about an update of this app, read from Google Play's AppUpdateInfo. */
class AppUpdateInfo(internal val info: com.google.android.play.core.appupdate.AppUpdateInfo) {
    /** Play's UpdateAvailability: 1 none, 2 available, 3 an update flow the app started is in progress. */
    val updateAvailability: Int
        get() = info.updateAvailability()

    /** Play's InstallStatus: 11 downloaded, 5 failed. */
    val installStatus: Int
        get() = info.installStatus()

    /** updateType: Play's AppUpdateType, 0 flexible, 1 immediate. */
    fun isUpdateTypeAllowed(updateType: Int): Boolean = info.isUpdateTypeAllowed(updateType)
}
