package app.ui.item

/** Where a walk may stop relative to its destination: past it, or at the step count nearest to it. */
enum class PlacementMode {
    AFTER_DST,
    CLOSEST_TO_DST,
}
