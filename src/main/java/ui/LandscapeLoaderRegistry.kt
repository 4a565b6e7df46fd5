package ui

import landscape.LandscapeLoader

/** Makes the loader of a landscape by its id, for the host's LandscapeLoaderFactory. */
object LandscapeLoaderRegistry {
    fun create(landscapeId: String): LandscapeLoader = LandscapeLoader(landscapeId)
}
