/*
 * Supplies view models for the landscape organizer through one shared factory reached by get().
 * LandscapeOrganizerViewModel is built by LandscapeDependencies' factory and any other class
 * through its constructor.
 */
package yo.host.ui.landscape

import organizer.LandscapeDependencies
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import state.LandscapeOrganizerViewModel

class ViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass == LandscapeOrganizerViewModel::class.java) {
            val viewModel = LandscapeDependencies.factory().createViewModel(modelClass)
            return viewModel as T
        }
        // Reflection needs a public no-argument constructor; a class without one makes this throw.
        return modelClass.getConstructor().newInstance()
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so every caller shares the one instance created
         * on the first get().
         */
        private val instanceHolder: Lazy<ViewModelFactory> = lazy { createInstance() }

        private fun createInstance(): ViewModelFactory {
            return ViewModelFactory()
        }

        fun get(): ViewModelFactory {
            return instanceHolder.value
        }
    }
}
