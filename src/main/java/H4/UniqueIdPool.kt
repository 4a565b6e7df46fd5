package H4

/** The minified name the tree's scenes import the id pool by. */
typealias UniqueIdPool = app.ids.UniqueIdPool
