package app.grandma

/** Grandpa and the dog above the road (the sugar): a two-character scene of the two, joined by its `PrepareScript`. */
typealias AboveRoadScript = RoadScriptBase
