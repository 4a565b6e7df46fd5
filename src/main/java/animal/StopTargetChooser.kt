/*
 * Picks an optional intermediate stop at a random distance ahead of the actor, along its facing
 * direction, as a new ArenaTarget with snap and absolute set. For a z-using target the stop is
 * returned at once with x only. Otherwise it returns null when the target is under 250 units away
 * or the stop lies beyond it. X-only targets keep x only, and other targets get a z interpolated
 * between actor and target.
 */
package animal

import app.arena.ArenaActor
import app.arena.ArenaLevel
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import logging.Log
import debug.DebugFlags
import util.DirectionUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random

class StopTargetChooser(private val script: ScriptArenaActor) {
    /**
     * At 0.1, maxRandomStopDx is 200 / 0.1 = 2000.
     */
    private var stopChance = 0.1f
    val actor: ArenaActor
        get() = script.arenaActor

    fun findStopTarget(target: ArenaTarget): ArenaTarget? {
        val chance = stopChance
        if (chance == 0.0f) {
            return null
        }
        var maxRandomStopDx = 1000.0f
        // Above 0.02 the range shrinks as the chance grows; at 0.02 or less (but not 0) it stays
        // 1000.
        if (chance > 0.02) {
            maxRandomStopDx = 200.0f / chance
        }
        val random = Random.nextFloat()
        // dx spans 50 up to maxRandomStopDx. With 2000 and random 0.5, dx = 1950 * 0.5 + 50 =
        // 1025.
        val dx = max(0.0f, maxRandomStopDx - 50.0f) * random + 50.0f
        val worldX = actor.worldX
        var worldZ = actor.worldZ
        val x = DirectionUtils.sign(actor.direction) * dx + worldX
        // A stop x beyond ±20000 logs its inputs and throws.
        if (abs(x) > 20000.0f) {
            Log.putFloat("stopChance", stopChance)
            Log.putFloat("maxRandomStopDx", maxRandomStopDx)
            Log.putFloat("x", worldX)
            Log.putFloat("dx", dx)
            throw IllegalStateException("ArenaTarget.x is out of bounds")
        }
        if (target.usesZ()) {
            val arenaTarget = ArenaTarget(x)
            arenaTarget.setLevelId(target.getLevelId())
            if (arenaTarget.getLevelId() == ArenaLevel.LevelId.UNDEFINED_ID) {
                // The actor's z is copied only when the target's level is undefined.
                arenaTarget.z = actor.worldZ
            }
            arenaTarget.setSnapEnabled(true)
            arenaTarget.setAbsolute(true)
            return arenaTarget
        }
        val targetX = target.resolveX(script.arenaActor.arena.getActorSettings(), actor.direction)
        val targetZ = target.resolveZ(actor)
        val dxToTarget = targetX - worldX
        // Targets closer than 250 get no stop, and neither do stops that would overshoot the
        // target.
        if (abs(dxToTarget) < 250.0f) {
            return null
        }
        if (dx > abs(dxToTarget)) {
            return null
        }
        if (target.isXOnly()) {
            val arenaTarget = ArenaTarget(x)
            arenaTarget.setLevelId(target.getLevelId())
            if (arenaTarget.getLevelId() == ArenaLevel.LevelId.UNDEFINED_ID) {
                arenaTarget.z = actor.worldZ
            }
            arenaTarget.setSnapEnabled(true)
            arenaTarget.setAbsolute(true)
            return arenaTarget
        }
        // Linear interpolation along the line from actor to target. With worldX 0, worldZ 100,
        // targetX 1000, targetZ 300 and x 500, z = 500 * 200 / 1000 + 100 = 200.
        val z = if ((worldZ == targetZ)) {
            worldZ
        } else {
            ((x - worldX) * (targetZ - worldZ) / dxToTarget) + worldZ
        }
        // Above 2000 the error is logged, and thrown only when debugging. The stop is still
        // returned with the actor's own z.
        if (z > 2000.0f) {
            Log.putFloat("stopZ", z)
            Log.putFloat("x", worldX)
            Log.putFloat("z", worldZ)
            Log.putFloat("targetX", targetX)
            Log.putFloat("targetZ", targetZ)
            Log.putString("actor.name", actor.name)
            Log.error(IllegalStateException("Unexpectedly large stopZ"))
            if (DebugFlags.isDebug) {
                throw IllegalStateException("Unexpectedly large stopZ")
            }
        } else {
            // An implausible interpolated z keeps the actor's current z.
            worldZ = z
        }
        val arenaTarget = ArenaTarget(x, worldZ)
        arenaTarget.setLevelId(target.getLevelId())
        arenaTarget.setUseZ(target.usesZ())
        arenaTarget.setSnapEnabled(true)
        arenaTarget.setAbsolute(true)
        return arenaTarget
    }
}
