package yo.lib.mp.model.landscape

/** Loading of the landscape showcase from the landscape server. */
class LoadShowcaseTask {
    companion object {
        /** The program version from which the showcase introduction is shown. */
        var ourShowcaseIntroductionVersionCode: Int = 0
    }
}
