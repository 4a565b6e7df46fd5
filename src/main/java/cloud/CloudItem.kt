package cloud

/** A single cloud of the landscape's picture at [distance], drifting at [scale]. */
class CloudItem(distance: Float) : DriftingPart("cloud", distance) {
    var scale = 1f

    override fun onAttach() {
        super.onAttach()
        getContainer().scaleX = scale
        getContainer().scaleY = scale
    }
}
