package landscape

/** The loader of one landscape, by its id; the host's LandscapeLoaderFactory makes it. */
class LandscapeLoader(val landscapeId: String)
