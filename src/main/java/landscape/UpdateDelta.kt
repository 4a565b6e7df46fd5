package landscape

/** What changed in a landscape context, as the landscape's parts import it. */
typealias UpdateDelta = scene.UpdateDelta
