package landscape

/** The view that holds a landscape and plays or pauses it (`isPlay`), under the name the scenes import. */
typealias LandscapeNest = app.landscape2.LandscapeView2
