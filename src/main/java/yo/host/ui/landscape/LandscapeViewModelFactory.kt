package yo.host.ui.landscape

import androidx.lifecycle.ViewModelProvider

/** The organizer's view model factory, as the TV browser asks for it. */
object LandscapeViewModelFactory {
    fun create(): ViewModelProvider.Factory = ViewModelFactory.get()
}
