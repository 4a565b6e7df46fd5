package flying

import cloud.DriftingPart

/** Something flying over the landscape at [distance] (a UFO), drifting with [alpha]. */
class FlyingLayer(distance: Float) : DriftingPart("flying", distance) {
    var alpha = 1f

    override fun onAttach() {
        super.onAttach()
        getContainer().alpha = alpha
    }
}
