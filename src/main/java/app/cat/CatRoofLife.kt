/*
 * A cat script for the roof scene. beforeStart picks a random idle count and one of three falls,
 * places the cat near the roof x with a raised pseudo depth, and plays the start clip. When
 * MpLogger.rd is set, it uses one idle and the chimney fall. onIdle queues the idle clips, a
 * turn-sit clip and the chosen fall's steps, then EndAction. The chimney fall moves the cat to the
 * bench level and sends it offscreen. The backyard fall puts it back in the backyard at the roof
 * x. The bench fall walks it from x 15 on the bench.
 */
package app.cat

import actor.command.CommandGo
import animal.AnimalScript
import app.arena.ArenaTarget
import app.arena.EndAction
import app.command.NamedAnimationCommand
import random.RandomUtil as RandomHolder
import app.walk.LevelLookup
import geometry.Point2
import rs.core.MpLogger
import script.Script
import time.units.AnimationNames
import village.VillageArena
import kotlin.random.Random

class CatRoofLife : CatScript("CatRoofLife") {
    /**
     * Ranges from 0 to 2, from Random.nextInt(3) in beforeStart.
     */
    private var idleCount = 0
    private var fallType = FallType.BACKYARD_FALL

    private fun localizeAnim(name: String): String {
        // The _inter suffix is added only when the culture is western.
        if (!landscapeView.context.culture.isWestern) {
            return name
        }
        return name + "_inter"
    }

    override fun onIdle() {
        for (i in 0 until idleCount) {
            addPlay(localizeAnim(RandomHolder.pick(idleAnimations)))
        }
        addPlay(localizeAnim("scene/on_roof/turn_sit"))
        when (fallType) {
            FallType.CHIMNEY_FALL -> {
                addPlay(localizeAnim("scene/on_roof/down_chimney"))
                // This clip is not localized, unlike the clips around it.
                addPlay("scene/on_roof/chimney_fall")
                addDelay(1000)
                addCallback { placeAtChimney() }
                add(NamedAnimationCommand("scene/on_roof/chimney_black"))
                addCallback { moveToBench() }
            }
            FallType.BACKYARD_FALL -> {
                addPlay(localizeAnim("scene/on_roof/down"))
                addCallback { placeOnRoof() }
            }
            FallType.BENCH_FALL -> {
                val benchY = pathFinder.getNode(34).position.values[1]
                add(object : NamedAnimationCommand(localizeAnim("scene/on_roof/fail")) {
                    override fun start() {
                        super.start()
                        setOnUpdate {
                            val entry = checkNotNull(script.arenaActor.trackAt(0))
                            // Example: a trackTime of 0.7 gives 21, so pseudoZ becomes 1219 from
                            // then on; 0.6 gives 18 and leaves it unchanged.
                            if ((entry.trackTime * 30).toInt() > 20) {
                                cat.pseudoZ = 1219f
                            }
                        }
                    }
                })
                // One to four fail_idle clips, because the upper bound is exclusive.
                val failIdleCount = Random.nextInt(1, 5)
                for (i in 0 until failIdleCount) addPlay("scene/on_roof/fail_idle")
                // Resets pseudoZ to NaN before the fall clip plays.
                addCallback { clearPseudoZ() }
                addPlay("scene/on_roof/fall")
                addCallback { placeOnBench() }
            }
        }
        add(EndAction())
    }

    private fun placeOnRoof() {
        cat.setAnimation("idle/default")
        cat.levelId = LevelLookup.AreaType.BACKYARD
        cat.worldX = getRoofX()
        cat.worldZ = arenaMap.requireLevel(LevelLookup.AreaType.BACKYARD).size
        cat.direction = if (Random.nextBoolean()) 1 else 2
    }

    private fun getRoofX(): Float {
        val plankX = villageArena.getActorSettings().getNode(2).position.values[0]
        // The roof x is 95 units left of actor-settings node 2; Factory computes the same value
        // from the arena.
        return plankX + -95f
    }

    private fun placeAtChimney() {
        cat.worldX = getRoofX()
        cat.worldZ = arenaMap.requireLevel(LevelLookup.AreaType.BENCH).size
    }

    private fun placeOnBench() {
        cat.setAnimation("idle/default")
        cat.levelId = LevelLookup.AreaType.BENCH
        cat.worldX = 15f
        cat.worldZ = arenaMap.requireLevel(LevelLookup.AreaType.BENCH).size
        cat.direction = 2
        // Clears the track 0 name and sets the walk gait before CommandGo moves the cat from x 15
        // to x 115.
        cat.trackNames[0] = ""
        cat.gaitName = "walk"
        run(CommandGo(Point2(cat.worldX, cat.worldZ).plus(Point2(100f, 0f))))
    }

    private fun moveToBench() {
        cat.levelId = LevelLookup.AreaType.BENCH
        // The cat is shifted 350 units along x on the bench level before the offscreen exit script
        // runs.
        cat.worldX += 350f
        cat.direction = 2
        cat.setAnimation("idle/default")
        run(AnimalScript.ExitOffscreenScript())
    }

    private fun clearPseudoZ() {
        cat.pseudoZ = Float.NaN
    }

    override fun beforeStart() {
        idleCount = Random.nextInt(3)
        cat.activity = "cat_roof"
        val types = arrayOf(FallType.CHIMNEY_FALL, FallType.BACKYARD_FALL, FallType.BENCH_FALL)
        // A random pick from the three falls, which the MpLogger.rd branch below can override.
        fallType = RandomHolder.pick(types)
        if (MpLogger.rd) {
            idleCount = 1
            fallType = FallType.CHIMNEY_FALL
        }
        // The cat is activated only when it is not mirrored.
        if (!cat.isMirrored) cat.activate()
        cat.direction = 2
        // The cat starts 15 units right of the roof x but at the bench level's depth, drawn at
        // pseudoZ 1221.
        cat.worldPositionXZ = Point2(getRoofX() + 15, arenaMap.requireLevel(LevelLookup.AreaType.BENCH).size)
        cat.pseudoZ = 1221f
        addPlay(localizeAnim("scene/on_roof/start"))
    }

    override fun doFinish() {
        super.doFinish()
        cat.clearActivity()
        // NaN clears any pseudo depth left by beforeStart or by the bench fail clip.
        cat.pseudoZ = Float.NaN
    }

    private enum class FallType {
        CHIMNEY_FALL,
        BACKYARD_FALL,
        BENCH_FALL
    }

    class Factory(arena: VillageArena) : ArenaTarget() {
        init {
            setLevelId(LevelLookup.AreaType.BACKYARD)
            x = arena.getActorSettings().getNode(2).position.values[0] + -95f
            setPinned(false)
        }

        override fun createRenderer(): Script {
            return CatRoofLife()
        }
    }

    companion object {
        private val idleAnimations = AnimationNames.buildNames(
            "scene/on_roof/idle_a", 2, 1)

    }
}
