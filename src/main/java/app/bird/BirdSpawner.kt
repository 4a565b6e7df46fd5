/*
 * Landscape part that spawns birds on a timer while conditions allow. Attaching may spawn one bird
 * at once, and it registers tick on the clock. Each tick counts down the delay and spawns a bird
 * when the delay reaches zero; if it is not spawn time, it re-arms the delay instead. After each
 * spawn, a small species has an even chance of becoming the pending bird. That shortens the next
 * delay, and the next bird is then the same species, placed near it.
 */
package app.bird

import app.arena.ArenaActor
import app.arena.BaseArena
import random.RandomUtil
import app.landscape2.LandscapePart
import debug.DebugFlags
import util.DirectionUtils
import kotlin.random.Random
import village.VillageLandscape

class BirdSpawner : LandscapePart() {
    /**
     * Duration until next spawn in ms
     */
    private var nextSpawnDelay: Long = 0
    private var pendingBird: Bird? = null

    override fun onAttach() {
        if (!DebugFlags.paused.value && !DebugFlags.isTestMode && !DebugFlags.demoMode && this.canSpawn()) {
            this.updateSpawnDelay()
            // With the rate fixed at 1, nextFloat(), which is always below 1, always passes this
            // check.
            if (this.isSpawnTime() && !this.getSpawnRate().isNaN() && Random.nextFloat() < this.getSpawnRate()) {
                val bird: Bird = this.createBird()
                bird.placeAtStart()
                bird.loadAsync { _ -> bird.runScript(BirdFlySession()) }
            }
        }
        getGlContext().clock.onTick.add(this::tick)
    }

    override fun onDetach() {
        getGlContext().clock.onTick.remove(this::tick)
    }

    private fun tick(light: Long) {
        // Zero means no timer is armed; after spawnBird the delay stays zero until the async load
        // reaches spawnAndPlace, so no second spawn starts in between.
        if (nextSpawnDelay != 0L) {
            nextSpawnDelay -= light
            if (nextSpawnDelay <= 0) {
                nextSpawnDelay = 0
                if (!this.isSpawnTime()) {
                    this.updateSpawnDelay()
                    return
                }
                this.spawnBird()
            }
        }
    }

    private fun canSpawn(): Boolean {
        return true
    }

    fun getSpawnRate(): Float {
        return 1f
    }

    fun getArena(): BaseArena {
        return (landscape as VillageLandscape).arena2
    }

    fun isSpawnTime(): Boolean {
        val g: Float = context.getPositions().sun.elevation.toFloat()
        // The elevation must lie in (-6, 30]; for example, -6 fails while -5.9 and 30 pass.
        return !context.weather.current.precipitation.isActive() && !context.appearance.isDark() && g > -6 && g <= 30
    }

    private fun updateSpawnDelay() {
        if (getSpawnRate().isNaN()) {
            this.nextSpawnDelay = (60000 / DebugFlags.timeSpeed).toLong()
        } else {
            // With rate 1 and timeSpeed 1 this gives 0 to under 30000 ms; the floor of 1 keeps a
            // zero draw from disarming the timer.
            this.nextSpawnDelay =
                (Random.nextFloat() * (30f / getSpawnRate()) * 1000 / DebugFlags.timeSpeed).toLong().coerceAtLeast(1L)
        }
    }

    private fun spawnBird() {
        // A pending bird makes the next spawn reuse its species.
        val id =
            if (pendingBird != null) pendingBird!!.id else this.pickSpecies()
        val bird: Bird = Bird(this, id)
        bird.loadAsync { arenaActor -> spawnAndPlace(this, bird, arenaActor) }
    }

    fun createBird(): Bird {
        return Bird(this, pickSpecies())
    }

    fun pickSpecies(): String {
        val birds = arrayOf(
            0.1f to "crow",
            0.1f to "magpie",
            0.1f to "pigeon",
            0.4f to "sparrow",
            0.2f to "nuthatch",
            0.2f to "tit"
        )
        val list = mutableListOf(*birds)

        // Bullfinches appear only in the "winter" locale, with weight 0.5 against the other six.
        if (getLocaleId() == "winter") {
            list.add(0.5f to "bullfinch")
        }

        val weightedIds = list.toTypedArray()
        return RandomUtil.pick(*weightedIds) as String
    }

    fun setPendingBird(bird: Bird) {
        // Gives a short delay of 1 to under 200 ms before the follower spawns.
        nextSpawnDelay = ((Random.nextFloat().toDouble()) * 0.2 * 1000).toLong().coerceAtLeast(1L)
        pendingBird = bird
    }

    companion object {
        private fun spawnAndPlace(spawner: BirdSpawner, bird: Bird, actor: ArenaActor) {
            val pendingBird: Bird? = spawner.pendingBird
            if (pendingBird != null) {
                bird.direction = pendingBird.direction
                // The follower lands within ±50 in Z and ±100 in Y of the pending bird, flying the
                // same way.
                bird.worldZ = pendingBird.worldZ + (Random.nextFloat() - 0.5f) * 100
                bird.worldY = pendingBird.worldY + (Random.nextFloat() - 0.5f) * 200
                bird.worldX = bird.getOffViewportWorldX(DirectionUtils.opposite(bird.direction))

                // Clearing it makes the following spawn pick a fresh species and position.
                spawner.pendingBird = null
            } else {
                bird.placeRandomly()
            }

            bird.runScript(BirdFlySession())
            // Re-arms the timer only once the bird has loaded.
            spawner.updateSpawnDelay()

            // Followers are small too, so a chain continues with probability 1/2 at each spawn.
            if (bird.isSmallSpecies && Random.nextFloat() < 0.5f) {
                spawner.setPendingBird(bird)
            }
        }
    }
}
