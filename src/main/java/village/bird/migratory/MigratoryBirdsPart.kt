/*
 * Schedules migratory flocks over a village landscape. Outside winter and debug, test or recording
 * modes, onAttach arms a countdown and may place one flock at once. Each clock tick counts the
 * timer down; when it runs out, the tick re-arms it and, unless paused, loads a flock whose
 * controller starts once loading completes. spawnChance sets both the countdown length and the
 * immediate roll.
 */
package village.bird.migratory

import app.arena.ArenaActor
import app.chance.ChanceProvider
import app.landscape2.LandscapePart
import debug.DebugFlags
import util.Interpolator
import kotlin.random.Random
import app.logging.Logger.logInfo
import village.VillageLandscape

class MigratoryBirdsPart : LandscapePart() {

    val villageLandscape
        get() = (landscape as VillageLandscape).arena2

    private var flyTimer = 0L

    private val chanceProvider: ChanceProvider?
        get() = landscape.context.weather.chances

    private fun resetFlyTimer() {
        if (spawnChance.isNaN()) {
            // With no usable chance the wait is fixed at 600000 divided by timeSpeed, for example
            // 300000 at speed 2.
            flyTimer = (600000L / DebugFlags.timeSpeed).toLong()
            return
        }
        // A uniform draw below 1.5 / spawnChance * 60000 / timeSpeed; a chance of 0.5 at speed 1
        // caps it at 180000, so higher chances wait less.
        flyTimer = (Random.nextFloat() * (1.5f / spawnChance) * 60000L / DebugFlags.timeSpeed).toLong()
        logInfo(null, "migratory birds, flyThroughTimer=$flyTimer")
    }

    // Counts the fly-through timer down and sends a new flock when it runs out
    private fun tick(assigned: Long) {
        var count = flyTimer
        // Zero means disarmed: if onAttach skipped resetFlyTimer, the ticks do nothing.
        if (count == 0L) return
        count -= assigned
        flyTimer = count
        if (flyTimer > 0L) return

        flyTimer = 0
        resetFlyTimer()
        if (canSpawnBird()) {
            val bird = MigratoryBirds(this)
            bird.loadAsync { flyBird(bird, it) }
        }
    }

    private fun flyBird(bird: MigratoryBirds, actor: ArenaActor) {
        bird.updatePosition()
        bird.runScript(MigratoryBirdsController())

    }

    private fun landBird(bird: MigratoryBirds, actor: ArenaActor) {
        bird.applySeasonDirection()
        bird.runScript(MigratoryBirdsController())

    }

    private val isNotWinter: Boolean
        get() {
            return getLocaleId() != "winter"
        }

    override fun onAttach() {
        logInfo(null, "Migratory birds.launch(), chance=$spawnChance")
        if (!DebugFlags.actorsDisabled.value && !DebugFlags.isTestMode && !DebugFlags.isRecordingMode && isNotWinter) {
            resetFlyTimer()
            if (canSpawnBird() && !spawnChance.isNaN() && Random.nextFloat() < spawnChance) {
                val bird = MigratoryBirds(this)
                bird.loadAsync { landBird(bird, it) }
            }
        }
        context.engine.clock.onTick.add(this::tick)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(this::tick)
    }

    fun canSpawnBird(): Boolean {
        return !DebugFlags.paused.value
    }

    val spawnChance: Float
        get() {
            var result = (checkNotNull(chanceProvider).getEntry(tickInterval).value as Number).toFloat()
            if (result.isNaN()) return 0.01f
            // Summer returns a flat 0.1 and autumn keeps the raw entry. Spring and naked pass
            // through Interpolator, naked on 1 - result. Other locale ids yield NaN, which blocks
            // the immediate spawn.
            when (getLocaleId()) {
                "spring" -> result = Interpolator.interpolate(result)
                "summer" -> return 0.1f
                "autumn" -> {
                }
                "naked" -> result = Interpolator.interpolate(1 - result)
                else -> return Float.NaN
            }
            // Maps 0..1 onto 0.1..0.8; for example, 0.5 becomes 0.45.
            return 0.1f + result * 0.7f
        }

    val tickInterval: Long
        get() = context.moment.currentTime()
}
