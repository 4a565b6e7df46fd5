package yo.host.ui.landscape.card

import android.os.Bundle
import app.host.TaskHostActivity
import app.landscape.card.LandscapeCardFragment
import host.HostApp
import yo.app.R

/**
 * The landscape card, full screen: the card fragment with the intent's extras as its arguments
 * ("item", the landscape; "locationId"; "scrollToComments", "commentHex", "domain" to open it at
 * its comments). Its result is the card's.
 */
open class LandscapeCardActivity : TaskHostActivity(HostApp.hostReadiness, R.id.fragment_placeholder) {
    override fun initHost(state: Bundle?) {
        setContentView(R.layout.landscape_organizer_activity)
    }

    override fun createFragment(state: Bundle?): LandscapeCardFragment {
        val fragment = LandscapeCardFragment()
        fragment.arguments = intent.extras
        return fragment
    }
}

/** The landscape card in a dialog window (large screens). */
class LandscapeCardDialogActivity : LandscapeCardActivity()
