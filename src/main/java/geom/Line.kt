package geom

/** The tree's `geometry.Line` under the name grandpa's mushroom walk imports. */
typealias Line = geometry.Line
