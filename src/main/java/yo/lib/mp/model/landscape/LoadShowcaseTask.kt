package yo.lib.mp.model.landscape

/** Loads the landscape showcase; the host sets the version code from which the showcase is introduced. */
class LoadShowcaseTask {
    companion object {
        @JvmField
        var ourShowcaseIntroductionVersionCode = 0
    }
}
