/*
 * Registers a back-press handler for a fragment. The callback is tied to the fragment's view
 * lifecycle, so it stops receiving presses once that view is destroyed.
 */
package app.ui

import androidx.fragment.app.Fragment

fun Fragment.registerBackPress(onBackPressed: () -> Unit) {
    val callback = BackPressCallback(onBackPressed)
    // Both requireActivity and viewLifecycleOwner throw if called before the fragment is attached
    // or has a view, so call this from onViewCreated or later.
    requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
}
