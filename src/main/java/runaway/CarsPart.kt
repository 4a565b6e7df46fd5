/*
 * Spawns cars that drive across the view at a height of 5 meters, as RunawayCarPart children. On
 * attach, one or two cars are placed at random spots across the visible width. After that, a timer
 * adds one car per tick, entering from just off the left or right edge. Each tick re-arms the
 * timer with a new random delay, and hiding the part stops it. A car's run ends in finishCar,
 * which disposes the car.
 */
package runaway

import app.landscape2.LandscapePart
import random.RandomUtil
import scene.UpdateDelta
import rs.core.event.EventListener
import time.Timer
import kotlin.math.floor
import kotlin.random.Random

class CarsPart(path: String?, name: String?) : LandscapePart(path, name) {
    /**
     * Only scheduleTimer starts this timer, and it sets a random delay first, so the delay given
     * here never drives spawning.
     */
    private val spawnTimer = Timer(1000, 1)

    private fun resetSpawn() {
    }

    /**
     * The car's centre starts half a width left of the view, moving right. With a 50% chance it
     * starts half a width past the right edge instead, moving left and flipped, so it always
     * drives in from off-screen.
     */
    private fun createCar(): RunawayCarPart {
        val pixelsPerMeter = pixelsPerMeter
        val car = RunawayCarPart()
        addChild2(car)
        val actor = car.actor
        actor.vx = randomSpeed() * pixelsPerMeter
        actor.worldX = -actor.width / 2f
        actor.worldY = pixelsPerMeter * 5f
        if (Random.nextFloat() < 0.5) {
            actor.worldX = requireView().getVisibleWidth() + actor.width / 2f
            actor.vx *= -1f
            actor.setFlipX(true)
        }
        car.startRun()
        return car
    }

    private fun spawnCars() {
        // nextFloat is in [0, 1), so 2r + 1 lies in [1, 3) and the floor gives 1 or 2 cars.
        val n: Int = floor(2 * Random.nextFloat() + 1).toInt()
        for (i in 0 until n) {
            spawnCarAtEdge()
        }
    }

    private fun spawnCarAtEdge(): RunawayCarPart {
        val pixelsPerMeter = pixelsPerMeter
        val car = RunawayCarPart()
        addChild2(car)
        val actor = car.actor
        actor.vx = randomSpeed() * pixelsPerMeter
        // The centre x lies in [-w/2, visibleWidth + w/2). For example, with visibleWidth 800 and
        // width 100 it is -50 + floor(r * 900), which is between -50 and 849.
        actor.worldX = -actor.width / 2f + floor(Random.nextFloat() * (requireView().getVisibleWidth() + actor.width))
        actor.worldY = pixelsPerMeter * 5f
        if (Random.nextFloat() < 0.5f) {
            actor.vx *= -1f
            actor.setFlipX(true)
        }
        car.startRun()
        return car
    }

    private fun randomSpeed(): Float {
        // The speed is uniform in [20, 70). Callers multiply it by pixelsPerMeter to get vx in
        // pixels.
        return Random.nextFloat() * 50 + 20f
    }

    private fun scheduleTimer() {
        // RandomUtil draws a delay between 10000 and 20000, truncated to Long. It replaces the
        // previous delay before every restart.
        val time: Long = RandomUtil.randomFloat(10000f, 20000f).toLong()
        spawnTimer.setDelay(time)
        spawnTimer.start()
    }

    private fun stopTimer() {
        resetSpawn()
    }

    /**
     * The first cars appear already on the road. Later ones come only from the timer listener,
     * which is registered here.
     */
    override fun onAttach() {
        spawnCars()
        scheduleTimer()
        spawnTimer.onTick.add(tickListener)
    }

    /**
     * The timer is stopped and unhooked before the children are removed, so no tick can add a car
     * during teardown.
     */
    override fun onDetach() {
        spawnTimer.stop()
        spawnTimer.onTick.remove(tickListener)
        removeAllChildren()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all) {
            stopTimer()
            return
        }
        if (delta.light) {
            resetSpawn()
        }
    }

    /**
     * Showing the part does not resume the old countdown: scheduleTimer restarts it with a fresh
     * random delay.
     */
    override fun onSetVisible(z: Boolean) {
        if (!z) {
            spawnTimer.stop()
        } else {
            scheduleTimer()
        }
    }

    /**
     * RunawayCarPart calls this once the run it currently holds has finished.
     */
    fun finishCar(p: RunawayCarPart) {
        p.dispose2()
    }

    /**
     * Each tick adds one car from an edge and re-arms the timer, so spawning repeats until the
     * timer is stopped. check throws IllegalStateException if a tick arrives while detached.
     */
    private val tickListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            check(attached) { "CarsPart is not attached" }
            createCar()
            scheduleTimer()
        }
    }

    companion object {
    }
}
