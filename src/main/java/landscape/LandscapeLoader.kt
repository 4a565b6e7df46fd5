package landscape

/** The loader of one landscape, by its id. */
class LandscapeLoader(val landscapeId: String)
