package app.grandma

/** Grandpa and the dog in the garden (the stick): a two-character scene of the two, joined by its `PrepareScript`. */
typealias GardenScript = RoadScriptBase
