// Stand-in for Google Play's in-app update library (com.google.android.play:app-update), which no
// repository here serves: the store's answer about an update of the app.
package com.google.android.play.core.appupdate

/** availability: Play's UpdateAvailability (1 none, 2 available, 3 in progress); status: Play's InstallStatus. */
class AppUpdateInfo(private val availability: Int, private val status: Int, private val allowedTypes: Set<Int>) {
    fun updateAvailability(): Int = availability

    fun installStatus(): Int = status

    fun isUpdateTypeAllowed(appUpdateType: Int): Boolean = appUpdateType in allowedTypes
}
