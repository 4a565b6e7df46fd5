package water

/** The kind of water, under the name the river's layer uses. */
typealias WaterType = WaterMode
