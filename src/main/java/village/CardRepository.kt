package village

/**
 * The village landscape's loading life cycle: started when the landscape initialises, disposed
 * with it; a disposed repository cannot be started again.
 */
class CardRepository(private val landscape: VillageLandscape) {
    var isStarted = false
        private set
    var isDisposed = false
        private set

    /** The landscape's manifest. */
    val manifest: yo.lib.mp.model.landscape.LandscapeManifest
        get() = landscape.requireInfo().manifest

    fun start() {
        check(!isDisposed) { "CardRepository is disposed" }
        isStarted = true
    }

    fun dispose() {
        isStarted = false
        isDisposed = true
    }
}
