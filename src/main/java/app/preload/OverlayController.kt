package app.preload

import app.overlay.Overlay

/** Keeps the overlay the window shows over the landscape; null while none is shown. */
class OverlayController {
    var currentOverlay: Overlay? = null
}
