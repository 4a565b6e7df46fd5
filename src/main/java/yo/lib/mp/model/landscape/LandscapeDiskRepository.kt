package yo.lib.mp.model.landscape

/** Where the user's own landscapes are kept on the device (LandscapeManager.diskRepo). */
abstract class LandscapeDiskRepository
