package yo.lib.mp.model.landscape

/** Where the user's own landscapes are kept on the device: app files or a granted SAF folder. */
interface LandscapeDiskRepository
