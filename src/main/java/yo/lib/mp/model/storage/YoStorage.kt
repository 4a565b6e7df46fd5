package yo.lib.mp.model.storage

import yo.lib.mp.model.landscape.saf.LandscapeStorage

/** The storage places the program keeps user files in; the host sets the landscape storage at start. */
object YoStorage {
    lateinit var landscapeStorage: LandscapeStorage
}
