package village

/**
 * Grandpa's winter fun in the village: skating, sledding and the snowman are the tree's scenes; each other
 * activity plays his "winter/<activity>" clip when his skeleton has it.
 */
class WinterActivities(private val arena: VillageArena) {
    /** The activity started last, null before any. */
    var current: String? = null
        private set

    private fun start(activity: String) {
        current = activity
        arena.scriptLauncher.launch("grandpa", "winter/$activity")
    }

    /**
     * The tree's sled rides: the pair's, down the road or the backyard's slope; else his "winter/sled" clip. The ride
     * script has grandma as its rider, so it runs only in the pair's sequence, which takes her for it.
     */
    fun startSledding() {
        current = "sled"
        // With grandma free, now and then the two ride in turns (the tree's pair sequence).
        if (!arena.grandma.isBusy && kotlin.random.Random.nextFloat() < 0.5f) {
            arena.grandpa.runScript(grandpa.GrandpaGrandmaSledSequence())
            return
        }
        start("sled")
    }

    /** The tree's ski script: passes along the road and the backyard, by day (its own rule); else his ski clip. */
    fun startSkiing() {
        val ski = grandpa.GrandpaSkiScript().also { it.actor = arena.grandpa }
        if (!ski.isAvailable()) return start("ski")
        current = "ski"
        arena.grandpa.runScript(ski)
    }

    fun startSnowman() {
        current = "snowman"
        arena.grandpa.runScript(grandpa.SnowmanScene())
    }

    fun startSnowballFight() = start("snowball")

    fun startSkating() {
        current = "figure_skate"
        arena.grandpa.runScript(grandpa.IceSkatingScene())
    }

    fun startShoveling() = start("shovel")

    fun startFeedingBirds() = start("feed_birds")
}
