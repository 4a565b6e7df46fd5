/*
 * Spawns a rooster plus three or four hens into the arena and schedules when they show.
 * updateDayState picks whether this is a chicken night, starts a ChickenBehavior on each loaded
 * actor, then starts a timer that alternates between showing and hiding them. The timer listener
 * and the public calls share the night flag and the actor list; scareChickensAt, scheduleSleep and
 * forEachChicken only touch actors whose script is set.
 */
package app.village

import app.arena.ArenaActor
import app.arena.BaseArena
import geometry.Point2
import kotlin.random.Random
import rs.core.event.EventListener
import rs.core.task.CompositeTask
import script.DelayScript
import time.Timer
import village.VillageLandscape

class ChickenController(private val arena: BaseArena) {

    private var disposed = false
    private var night = false
    private val timer = Timer(10 * 60_000L) // 10 min
    /**
     * The upper bound is exclusive, so this is 3 or 4; with the rooster the list holds 4 or 5
     * actors, never more than the five spawn points.
     */
    private val chickenCount = Random.nextInt(3, 5)
    private val variants = listOf(25, 34, 5)
    private val chickens = arrayListOf<ArenaActor>()
    private val rooster: Chicken
    private val sceneRoot get() = arena.getContainer()
    private val villageLandscape get() = arena.landscape as VillageLandscape

    val roosterTask get() = rooster.loadAsync()

    init {
        rooster = createChicken("rooster")
        chickens += rooster
        for (i in 0 until chickenCount) {
            chickens += createChicken("chicken")
        }
    }

    private fun createChicken(name: String): Chicken {
        val chicken = Chicken(arena)
        chicken.slotNames = arrayOf("$name.skel")
        chicken.flagged = name == "rooster"
        sceneRoot.addChild(chicken)
        return chicken
    }

    private fun isRainy(): Boolean {
        return villageLandscape.context.weather.current.precipitation.isRain()
    }


    fun updateDayState() {
        // Roughly even odds on each call, and always false when the season id is winter; by day no
        // scripts are started and the timer runs with an empty flock.
        night = Random.nextFloat() < .5f && arena.context.seasonId != "winter"
        if (night) {
            var variant = variants.random()
            // Rain overrides the random pick, and one value is shared by every actor this night.
            if (isRainy()) {
                variant = 28
            }
            val task = CompositeTask()
            task.setWatcher(true)
            // Runs once the load tasks finish; going through startIfActive keeps a controller
            // disposed mid-load from starting its timer.
            task.onFinishCallback = {
                startIfActive()
            }
            for (actor in chickens) {
                task.addOrNot(actor.loadAsync { _ ->
                    val script = ChickenBehavior(variant = variant)
                    actor.runScript(script)
                })
            }
        } else {
            startIfActive()
        }
    }

    private fun startIfActive() {
        if (disposed) return
        startSchedule()
    }

    private class SpawnPoint(
        val x: Float,
        val z: Float,
        val dir: Int,
        val speed: Int,
    )

    private fun placeChicken(
        index: Int,
        points: Array<SpawnPoint>,
        pos: Point2,
        mc: ArenaActor,
    ) {
        mc.isVisible = true
        val point = points[index]
        /**
         * Index 0 is the rooster, added first in init, so it alone crouches. Trace: index 2 with
         * pos (100, 50) lands at (70, 75), facing direction 2.
         */
        val action = if (index == 0) "idle/crou" else "peck/default"
        mc.setAnimationFrame(action, point.speed)
        mc.direction = point.dir
        mc.worldX = pos.values[0] + point.x
        mc.worldZ = pos.values[1] + point.z
    }

    fun placeChickens(pos: Point2) {
        val points = arrayOf(
            SpawnPoint(-70f, -30f, 1, 34),
            SpawnPoint(20f, 0f, 1, 12),
            SpawnPoint(-30f, 25f, 2, 12),
            SpawnPoint(48f, 25f, 2, 12),
            SpawnPoint(50f, -35f, 1, 12),
        )
        chickens.forEachIndexed { index, mc ->
            mc.loadAsync {
                placeChicken(index, points, pos, it)
            }
        }
    }


    /**
     * Clearing onTick first keeps repeated calls from stacking listeners. On a show tick the flock
     * is re-added and the next tick, 7 minutes later, is a hide; a dry hide tick makes them graze
     * and flips back to show, while in rain the tag stays hide and retries every 10 minutes.
     */
    private fun startSchedule() {
        timer.tag = "show"
        timer.onTick.removeAll()
        timer.onTick.add(object : EventListener<Timer> {
            override fun onEvent(value: Timer) {
                val isRainy = villageLandscape.context.weather.current.precipitation.isRain()
                val chickens = if (night) chickens else emptyList()
                if (timer.tag == "show") {
                    // action: show chickens
                    for (chicken in chickens) {
                        val script = chicken.script as ChickenBehavior
                        chicken.loadAsync { _ ->
                            sceneRoot.addChild(chicken)
                            // Actors already fleeing keep their current timer; the others get one
                            // below 500 ms.
                            if (script.isRunningAway()) return@loadAsync
                            script.setRunAwayTimer(Random.nextLong(500L))
                        }
                    }
                    timer.tag = "hide"
                    timer.delay = 7 * 60_000L // 7 min
                } else {
                    // action: hide chickens
                    if (!isRainy) {
                        for (chicken in chickens) {
                            val script = chicken.script as ChickenBehavior
                            chicken.loadAsync { _ ->
                                sceneRoot.addChild(chicken)
                                script.graze2(25)
                            }
                        }
                        timer.tag = "show"
                    }
                    timer.delay = 10 * 60_000L // 10 min
                }
            }
        })
        timer.start()
    }

    private fun frightenIfNear(pos: Point2, radius: Float, x: Int, script: ChickenBehavior) {
        val t = Point2(script.actor.worldX, script.actor.worldZ)
            .minus(pos)
        // Squared distances avoid a square root; an offset of (60, 80) gives 10000, equal to 100
        // squared, so the boundary still counts as near.
        if (t.values[0] * t.values[0] + t.values[1] * t.values[1] > radius * radius) return
        script.runTo2(x)
        val durationMs = Random.nextInt(20_000, 25_000)
        script.add(DelayScript(durationMs.toLong()))
    }

    /**
     * Makes the chickens within 100 units of location [x] react to it.
     */
    fun scareChickensAt(x: Int) {
        val pos = checkNotNull(arena.getActorSettings()).getNode(x).position
        forEachChicken { script ->
            frightenIfNear(pos, 100f, x, script)
        }
    }

    /**
     * Unlike dispose, this keeps the actors in the list and leaves disposed false, so the schedule
     * can be started again.
     */
    fun pause() {
        timer.onTick.removeAll()
        timer.stop()
        for (chicken in chickens) {
            if (!chicken.isDisposed) chicken.releaseResources()
        }
    }

    fun dispose() {
        disposed = true
        timer.onTick.removeAll()
        timer.stop()
        for (chicken in chickens) {
            if (!chicken.isDisposed) chicken.dispose()
        }
        chickens.clear()
    }

    fun forEachChicken(action: (ChickenBehavior) -> Unit) {
        for (actor in chickens) {
            // A null script skips the actor rather than ending the loop.
            action(actor.script as ChickenBehavior? ?: continue)
        }
    }

    fun scheduleSleep() {
        // By day no scripts were started here. In rain, chickens at home get a run-away timer of
        // 20 to 27 whole seconds; when dry, fleeing chickens go back to grazing.
        if (!night) return
        for (actor in chickens) {
            val script = actor.script as ChickenBehavior? ?: continue
            if (isRainy()) {
                if (script.isAtHome()) {
                    script.setRunAwayTimer(Random.nextInt(20, 28) * 1000L) // [20s, 28s)
                }
            } else if (script.isRunningAway()) {
                script.graze2(25)
            }
        }
    }

    companion object

}
