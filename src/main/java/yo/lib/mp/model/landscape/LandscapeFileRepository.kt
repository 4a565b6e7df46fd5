package yo.lib.mp.model.landscape

/** The user's landscapes in the app's own files (the default repository). */
class LandscapeFileRepository : LandscapeDiskRepository
