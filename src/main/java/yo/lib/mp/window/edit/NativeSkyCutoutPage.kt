package yo.lib.mp.window.edit

/**
 * The wizard step where the sky is cut out of the picked photo (the result is host.maskPng). The
 * native cutout editor is not part of this tree, so the page opens nothing: the user goes on with
 * the editor's Next button.
 */
class NativeSkyCutoutPage : NativePage()
