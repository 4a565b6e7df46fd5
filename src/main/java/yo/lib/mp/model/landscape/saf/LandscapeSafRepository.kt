package yo.lib.mp.model.landscape.saf

import yo.lib.mp.model.landscape.LandscapeDiskRepository

/** The user's landscapes in the folder picked through the storage access framework. */
class LandscapeSafRepository : LandscapeDiskRepository()
