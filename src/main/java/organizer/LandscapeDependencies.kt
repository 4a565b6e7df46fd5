/*
 * One shared Factory builds view models on request. It knows only the organizer's view model and
 * throws IllegalStateException for any other class; each call gives a new view model with a fresh
 * repository.
 */
package organizer

import androidx.lifecycle.ViewModel
import landscape.organizer.ShowcaseItemRepository
import yo.landcape.ui.mp.organizer.viewmodel.OrganizerViewModel

/** Creates the organizer's view model with its repositories. */
object LandscapeDependencies {
    class Factory {
        fun createViewModel(modelClass: Class<*>): ViewModel {
            check(modelClass == OrganizerViewModel::class.java) { "unknown view model $modelClass" }
            return OrganizerViewModel(ShowcaseItemRepository())
        }
    }

    private val factory = Factory()

    fun factory(): Factory = factory
}
