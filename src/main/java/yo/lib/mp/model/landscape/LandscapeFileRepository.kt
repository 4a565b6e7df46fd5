package yo.lib.mp.model.landscape

/** The user's landscapes in the program's own files (the default). */
class LandscapeFileRepository : LandscapeDiskRepository()
