package id

/** What changed in the landscape's context, as the parts that import it from here name it. */
typealias UpdateDelta = scene.UpdateDelta
