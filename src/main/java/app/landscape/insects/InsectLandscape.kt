/*
 * Spawns insects on a countdown driven by the engine clock's tick. onAttach arms a random delay of
 * up to two minutes, but only in a warm season and with the debug flags off. tick subtracts each
 * delta from the delay and spawns once it runs out. A zero delay means idle. A spawn is either a
 * butterfly, which may be paired with a pending partner, or a moth or firefly when the hour and
 * sun allow.
 */
package app.landscape.insects

import time.Clock
import app.ids.Random
import app.arena.ArenaActor
import app.arena.BaseArena
import app.landscape2.LandscapePart
import village.SeasonChecks
import village.VillageLandscape
import debug.DebugFlags

class InsectLandscape: LandscapePart() {
    private var timeToNextSpawn: Long = 0;
    private var pendingButterfly: Butterfly? = null

    companion object

    /**
     * The cast throws ClassCastException if the landscape is not a VillageLandscape.
     */
    val village: BaseArena get() = (landscape as VillageLandscape).arena2

    private fun spawnButterfly() {
        val butterfly = Butterfly(this, Butterfly.Type.BUTTERFLY)
        getContainer().addChild(butterfly)
        butterfly.loadAsync {
            startButterflyScript(butterfly, this, it)
        }
    }

    /**
     * The steps run in this order because resetSpawnTimer must come before scheduleButterfly.
     * Otherwise the up-to-two-minute delay would overwrite the short up-to-five-second one. The
     * pending partner is handed to the new script and cleared, so each pending butterfly is used
     * once.
     */
    private fun startButterflyScript(
        butterfly: Butterfly,
        it: InsectLandscape,
        arenaActor: ArenaActor,
    ) {
        val butterflyScript = ButterflyScript()
        butterflyScript.setPartner(it.pendingButterfly)
        it.pendingButterfly = null
        butterfly.runScript(butterflyScript)
        it.resetSpawnTimer()
        // Half of the time another butterfly is scheduled within five seconds
        if (kotlin.random.Random.nextFloat() < 0.5f) {
            it.scheduleButterfly(butterfly)
        }
    }

    private fun spawnRandomInsect() {
        // On this branch the timer is not reset here. It stays at zero, and tick stays idle until
        // the butterfly finishes loading and startButterflyScript re-arms it.
        if (isNightTime()) {
            spawnButterfly()
            return
        }
        // If neither moths nor fireflies are allowed, nothing spawns, but the timer is still
        // re-armed below.
        val variants = mutableListOf<Butterfly.Type>()
        if (canSpawnMoths) variants.add(Butterfly.Type.MOTH)
        if (canSpawnFireflies) variants.add(Butterfly.Type.FIREFLY)
        if (variants.isNotEmpty()) {
            val type = Random.pick(variants.toTypedArray())
            val butterfly = Butterfly(this, type)
            getContainer().addChild(butterfly)
            butterfly.runScriptLoaded(ButterflyScript())
        }
        resetSpawnTimer()
    }

    private fun tick(e: Any?) {
        // The tick payload must be a Long of elapsed milliseconds, or the cast throws.
        val delta = e as Long
        if (timeToNextSpawn == 0L) return
        timeToNextSpawn -= delta
        if (timeToNextSpawn <= 0L) {
            // Overshoot is dropped. For example, 30 left minus a delta of 50 gives -20, which
            // becomes 0 before spawnRandomInsect sets a fresh delay.
            timeToNextSpawn = 0
            spawnRandomInsect()
        }
    }

    private fun isSeasonWarm(): Boolean {
        return SeasonChecks.isGreenSeason(context)
    }

    private fun scheduleButterfly(butterfly: Butterfly) {
        // nextFloat is in [0, 1), so the delay is 0 to 4999 ms, and this butterfly becomes the
        // partner of the next one.
        timeToNextSpawn = (kotlin.random.Random.nextFloat() * 5 * 1000L).toLong()
        pendingButterfly = butterfly
    }

    /**
     * For example, nextFloat 0.25 gives 30000 ms.
     */
    private fun resetSpawnTimer() {
        // Next spawn within two minutes
        timeToNextSpawn = (kotlin.random.Random.nextFloat() * 2 * 60_000).toLong()
    }

    override fun onAttach() {
        if (!DebugFlags.insectsDisabled.value && !DebugFlags.isTestRun && !DebugFlags.isScreenshotMode && isSeasonWarm()) {
            resetSpawnTimer()
        }
        // tick is registered even when no delay was armed, in which case it returns at once on
        // every tick.
        context.engine.clock.onTick.add(::tick)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(::tick)
    }

    fun isNightTime(): Boolean {
        return SeasonChecks.isBrightDay(context)
    }

    val canSpawnMoths: Boolean get() {
        val b = context.moment.localTime
        // Hours 23 through 6 count as night. Hour 6 fails the "> 6" test, so it counts as night,
        // while hour 7 does not.
        val isNight = !(Clock.hourOf(b) < 23 && Clock.hourOf(b) > 6)
        // Requires a green season plus either a sun elevation of at most 4 or a night hour.
        return (context.getPositions().sun.elevation <= 4.0 || isNight) && SeasonChecks.isGreenSeason(context)
    }

    private val canSpawnFireflies: Boolean get() {
        // Fireflies share the moth condition, so both are allowed or neither is, and Random.pick
        // chooses between them.
        return canSpawnMoths
    }


}
