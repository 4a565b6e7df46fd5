package village

/**
 * Grandpa's winter fun in the village: skating and the snowman are the tree's scenes; each other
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

    fun startSledding() = start("sled")

    fun startSkiing() = start("ski")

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
