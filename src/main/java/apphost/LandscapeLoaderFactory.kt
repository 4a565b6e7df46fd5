package apphost

import landscape.LandscapeLoader

/** Makes the loader of a landscape by its id; the host sets one on AppHost. */
abstract class LandscapeLoaderFactory {
    abstract fun create(landscapeId: String): LandscapeLoader
}
