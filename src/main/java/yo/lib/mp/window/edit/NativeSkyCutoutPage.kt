package yo.lib.mp.window.edit

/**
 * The wizard step where the sky is cut out of the picked photo (the result is host.maskPng). The new
 * landscape opens on the screen behind it and its manifest (with the horizon found on opening) is
 * saved beside the photo. The native cutout editor is not part of this tree, so the page shows
 * nothing more: the user goes on with the editor's Next button.
 */
class NativeSkyCutoutPage : NativePage() {
    override fun doStart() {
        host.openLandscape { error -> if (error != null) finish(error) else host.requestSave() }
    }
}
