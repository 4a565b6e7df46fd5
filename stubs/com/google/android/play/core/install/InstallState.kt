// Stand-in for Google Play's in-app update library (com.google.android.play:app-update), which no
// repository here serves: one install state of a download the store runs.
package com.google.android.play.core.install

class InstallState(private val status: Int) {
    fun installStatus(): Int = status
}
