/*
 * Spawns bunnies into the village arena. On attach, unless debug flags or the locale forbid it, it
 * draws a spawn countdown and, while fewer than MAX_POPULATION bunnies exist, places a
 * random-sized first batch. It then subscribes tick to the engine clock. Each tick lowers the
 * countdown; on expiry it redraws the countdown and, if there is room, loads one more bunny
 * asynchronously. A countdown of zero means stopped, so when spawning is forbidden tick never
 * spawns.
 */
package village.bunny

import app.arena.ArenaActor
import app.arena.BaseArena
import app.landscape2.LandscapePart
import levels.VillageLevelRegistry
import debug.DebugFlags
import util.DirectionUtils
import kotlin.random.Random
import village.VillageLandscape

class BunnySpawner : LandscapePart() {
    private var spawnCountdown = 0L

    override fun onAttach() {
        if (!DebugFlags.actorsDisabled.value && !DebugFlags.spawnSuppressed && !DebugFlags.lifeSuppressed && canSpawn()) {
            resetSpawnCountdown()
            if (isRoomAvailable()) {
                var i = 0
                // Room is checked once before the batch. Each pass continues only while the draw
                // is at most spawnRate, and the batch is capped at 101. With spawnRate 0.02 the
                // batch is almost always empty; with 0.5 it is empty half the time.
                while (i <= 100 && !(Random.nextFloat() > this.spawnRate)) {
                    val bunny = Bunny(this)
                    bunny.easterMode = context.eggHuntModel.isEnabled
                    bunny.levelId = levelMap.levels.random().levelId
                    bunny.placeAtDefaultX()
                    bunny.runScriptLoaded(BunnySession())
                    i++
                }
            }
        }
        // Bound reference, so onDetach removes the same listener
        context.engine.clock.onTick.add(::tick)
    }

    private fun configureBunny(bunny: Bunny, spawner: BunnySpawner, it: ArenaActor) {
        bunny.direction = DirectionUtils.randomDirection()
        bunny.levelId = spawner.levelMap.levels.random().levelId
        bunny.faceDefaultDirectionX()
        bunny.runScript(BunnySession())
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(::tick)
    }

    fun isRoomAvailable(): Boolean {
        // Counts only Bunny children of the arena container.
        return landscape5.getContainer().children.count { it is Bunny } < MAX_POPULATION
    }

    private fun canSpawn(): Boolean {
        // No bunnies in the winter locale, and in the naked locale only while the egg hunt runs.
        return this.getLocaleId() != "winter" && (this.getLocaleId() != "naked" || context.eggHuntModel.isEnabled)
    }

    val landscape5: BaseArena
        get() = (landscape as VillageLandscape).arena2

    val spawnRate: Float
        get() = if (context.eggHuntModel.isEnabled) 0.5f else 0.02f

    val levelMap: VillageLevelRegistry
        get() = landscape5.getActorFactory() as VillageLevelRegistry

    private fun resetSpawnCountdown() {
        // Example with a draw of 0.5 and timeSpeed 1: 0.5 * 0.2 / 0.02 * 60000 gives 300000
        // normally, and 12000 with the egg hunt's rate of 0.5. A draw of exactly 0 yields 0, which
        // tick reads as stopped.
        spawnCountdown =
            (Random.nextFloat() * 0.2f / this.spawnRate * 60000L / DebugFlags.timeSpeed).toLong()
    }

    private fun tick(delta: Long) {
        val spawnCountdown = this.spawnCountdown
        if (spawnCountdown != 0L) {
            this.spawnCountdown = spawnCountdown - delta
            // Any overshoot past zero is dropped; the next countdown is a fresh draw.
            if (this.spawnCountdown <= 0) {
                this.spawnCountdown = 0L
                resetSpawnCountdown()
                if (isRoomAvailable()) {
                    val bunny = Bunny(this)
                    bunny.easterMode = context.eggHuntModel.isEnabled
                    bunny.loadAsync {
                        this.configureBunny(bunny, this, it)
                    }
                }
            }
        }
    }

    companion object {
        /** Bunnies in the arena at most; spawns wait while it is full. */
        private const val MAX_POPULATION = 5
    }
}
