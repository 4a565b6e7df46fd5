package rs.lib.mp.pixi

/** A filled convex shape through its points (the kite), as the scenes name a [PointBatch]. */
typealias Convex = PointBatch
