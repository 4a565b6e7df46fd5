package ui

import landscape.LandscapeLoader

/** Makes landscape loaders for the host's landscape loader factory. */
object LandscapeLoaderRegistry {
    fun create(landscapeId: String): LandscapeLoader = LandscapeLoader(landscapeId)
}
