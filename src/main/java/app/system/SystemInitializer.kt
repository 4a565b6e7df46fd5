package app.system

import android.app.Application
import app.context.ApplicationContextAccess
import platform.Platform

/** Start-up of the system layer, run once by SystemContext.initialize after the instance is stored. */
object SystemInitializer {
    fun start(application: Application) {
        ApplicationContextAccess.application = application
        Platform.processName = Application.getProcessName() ?: ""
    }
}
