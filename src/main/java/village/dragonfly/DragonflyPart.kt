/*
 * Spawns dragonflies on a random countdown driven by the engine clock's tick. onAttach arms the
 * countdown only when insects are not debug-disabled, test and demo modes are off, and it is green
 * season. When the countdown reaches zero, tick rearms it and, on a bright day, adds a Dragonfly
 * to the container and runs a DragonflyFlight script on it.
 */
package village.dragonfly

import debug.DebugFlags
import kotlin.random.Random
import app.landscape2.LandscapePart
import sound.SoundController
import sound.SoundManager
import village.SeasonChecks
import village.VillageArena
import village.VillageLandscape

class DragonflyPart : LandscapePart() {
    companion object

    // Milliseconds until the next spawn; 0 means the countdown is off
    private var spawnTimer: Long = 0

    private val landscapeLazy = lazy { lookupLandscape() }


    private fun shouldSpawn(): Boolean {
        return SeasonChecks.isBrightDay(context)
    }


    private fun shouldResetTimer() : Boolean {
        return SeasonChecks.isGreenSeason(context)
    }

    private fun resetTimer() {
        // The delay is uniform over 0..4 minutes: a draw of .5 gives 120000 ms. A draw of 0 leaves
        // the timer at 0, which stops further spawns.
        val minutes = Random.nextFloat() * 4 * 60000L
        this.spawnTimer = minutes.toLong()
    }

    private fun lookupLandscape(): SoundController {
        val vlandscape = landscape as VillageLandscape
        return vlandscape.soundController
    }

    private fun tick(dt: Long) {
        if (spawnTimer == 0L) {
            return
        }
        spawnTimer -= dt
        if (spawnTimer > 0) return
        spawnTimer = 0L
        // The timer is rearmed before the bright-day check, so a dull day skips only this spawn
        // and the countdown keeps going.
        resetTimer()

        if (shouldSpawn()) {
            val dragonfly = Dragonfly(this)
            getContainer().addChild(dragonfly)
            dragonfly.runScriptLoaded(DragonflyFlight())
        }
    }

    override fun onAttach() {
        if (!(DebugFlags.insectsDisabled.value as Boolean) && !DebugFlags.isTestMode && !DebugFlags.demoMode) {
            if (shouldResetTimer()) {
                resetTimer()
            }
        }
        context.engine.clock.onTick.add(::tick)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(::tick)
    }

    val arena: VillageArena
        get() {
            val vlandscape = landscape as VillageLandscape
            return vlandscape.arena2
        }
}
