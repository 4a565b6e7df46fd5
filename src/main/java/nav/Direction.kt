package nav

/** The facings (1 left, 2 right) under the name the tree's later scenes use. */
typealias Direction = util.DirectionUtils
