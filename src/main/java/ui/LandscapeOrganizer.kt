package ui

import android.content.Intent
import app.system.SystemContext
import yo.host.ui.landscape.LandscapeOrganizerActivity

/** Opens the landscape organizer from outside the main window. */
object LandscapeOrganizer {
    /** The organizer's intent, showing [landscapeId] as the current landscape. */
    fun createIntent(landscapeId: String): Intent {
        val intent = Intent(SystemContext.requireInstance().appContext, LandscapeOrganizerActivity::class.java)
        intent.putExtra("landscapeId", landscapeId)
        return intent
    }
}
