package yo.tv

import androidx.fragment.app.Fragment

/** The main screen's fragment on TV; it shows the landscape organizer, the given landscape first (null: the current one). */
abstract class TvFragment : Fragment() {
    abstract fun showLandscapeOrganizer(landscapeId: String?)
}
