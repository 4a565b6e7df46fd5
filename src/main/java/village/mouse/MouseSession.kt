/*
 * Drives one mouse. onStart places it at the start target and only then rolls an optional goal X,
 * because that roll reads the mouse's position. Each idle turn either takes a 50 to 300 unit walk
 * with an optional pause or sniff, or, on a 2% roll or once the next step would pass the goal,
 * walks or runs to the goal and leaves.
 */
package village.mouse

import actor.command.ExitCommand
import actor.command.ScriptedWalk
import animal.AnimalScript
import app.arena.ArenaTarget
import app.ids.Random

class MouseSession(private val start: ArenaTarget) : AnimalScript("mouse_session") {
    private var targetX: Float = Float.NaN

    init {
        needsInit = true
    }

    private fun leave() {
        addPlay("out")
        add(ExitCommand())
    }

    private fun alertAndRun() {
        addPlay("walk_alert")
        add(ScriptedWalk(targetX).apply {
            arrived = true
            startAnimation = "run"
        })
        if (!targetX.isNaN()) {
            leave()
        }
    }

    /**
     * Half the time this returns NaN, meaning no goal. Otherwise it returns a point ahead of the
     * mouse, up to 250 scaled units short of the viewport edge it faces; for example sign 1,
     * worldX 100, edge 900, scale 1 and roll 0.5 give 100 + 550 * 0.5 = 375.
     */
    fun computeTargetX(): Float {
        return if (kotlin.random.Random.nextFloat() < 0.5f) Float.NaN
        else mouse.worldX + mouse.directionSign * kotlin.math.max(0f,
            mouse.directionSign * (mouse.getViewportSideWorldX(mouse.direction
            ) - mouse.projectorScale * 250f * mouse.directionSign - mouse.worldX) * kotlin.random.Random.nextFloat())
    }

    override fun onIdle() {
        val randomDirection = Random.range(50f, 300f)
        // With sign 1, worldX 100, goal 250 and step 200, the test gives 250 - 300 = -50, so the
        // step would overshoot and the mouse finishes.
        if (kotlin.random.Random.nextFloat() < 0.02f || !targetX.isNaN() && actor.directionSign * (targetX - (actor.worldX + actor.directionSign * randomDirection)) < 0f) {
            if (kotlin.random.Random.nextFloat() < 0.5f) {
                return alertAndRun()
            }
            add(ScriptedWalk(targetX).apply {
                arrived = true
                startAnimation = "walk"
            })
            leave()
            return
        }

        val randomSpeed = Random.range(1f, 2f)
        mouse.gaitWalk.scale = randomSpeed
        add(ScriptedWalk(actor.worldX + randomDirection * actor.directionSign).apply {
            stopTrack = true
            arrived = true
            startAnimation = "walk"
            speed = randomSpeed
        })
        if (kotlin.random.Random.nextFloat() < 0.4f) {
            Random.pickWeighted(
                0.5f to { addDelay(kotlin.random.Random.nextLong(500, 2000)) },
                0.2f to { addPlay("walk_sniff") }
            ).invoke()
        }
    }

    val mouse: Mouse
        get() = actor as Mouse

    override fun onDispose() {
        mouse.dispose()
    }

    override fun onStart() {
        mouse.name = "mouse"
        mouse.activate()
        actorContainer.addChild(mouse)
        applyTarget(start)
        targetX = computeTargetX()
    }
}
