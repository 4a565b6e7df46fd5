package fragmentutil

import androidx.fragment.app.FragmentManager

/** Removes the fragment of [tag], if there is one, at once. */
fun removeFragmentByTag(manager: FragmentManager, tag: String) {
    val fragment = manager.findFragmentByTag(tag) ?: return
    manager.beginTransaction().remove(fragment).commitNow()
}
