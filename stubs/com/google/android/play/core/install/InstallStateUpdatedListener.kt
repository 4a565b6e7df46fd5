// Stand-in for Google Play's in-app update library (com.google.android.play:app-update), which no
// repository here serves: told of each install state of a download the store runs.
package com.google.android.play.core.install

fun interface InstallStateUpdatedListener {
    fun onStateUpdate(state: InstallState)
}
