package app.restart

import androidx.savedstate.R
import androidx.savedstate.SavedStateRegistryOwner

/** The owner of a saved-state registry: androidx.savedstate's own interface. */
typealias RestartOwner = SavedStateRegistryOwner

/** The view tag under which androidx.savedstate's ViewTreeSavedStateRegistryOwner keeps a view's owner. */
object RestarterTag {
    val key = R.id.view_tree_saved_state_registry_owner
}
