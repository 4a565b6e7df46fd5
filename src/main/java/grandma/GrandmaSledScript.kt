package grandma

/** Grandma sitting on a sled that grandpa pulls. */
typealias GrandmaSledScript = app.village.grandma.SledScript
