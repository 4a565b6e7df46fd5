// Stand-in for Google Play's in-app update library (com.google.android.play:app-update), which no
// repository here serves: makes the update manager.
package com.google.android.play.core.appupdate

import android.content.Context

object AppUpdateManagerFactory {
    @JvmStatic
    fun create(context: Context): AppUpdateManager = AppUpdateManager()
}
