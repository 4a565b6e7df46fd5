package app.cat

import actor.command.CommandGo
import animal.AnimalScript
import app.arena.ArenaTarget
import app.arena.EndAction
import app.command.NamedAnimationCommand
import app.ids.RandomHolder
import app.walk.LevelLookup
import geometry.Point2
import id.Variant
import rs.core.MpLogger
import script.Script
import time.units.AnimationNames
import village.VillageArena
import kotlin.random.Random

class CatRoofLife : CatScript("CatRoofLife") {
    private var idleCount = 0
    private var fallType = FallType.BACKYARD_FALL

    /** Variants other than the default one use the "_inter" animations. */
    private fun localizeAnim(name: String): String {
        // Variants other than the default one use the "_inter" animations.
        if (landscape.context.mode.key == Variant.DEFAULT.id) {
            return name
        }
        return name + "_inter"
    }

    override fun onIdle() {
        for (i in 0 until idleCount) {
            playAnimation(localizeAnim(RandomHolder.pick(idleAnimations)))
        }
        playAnimation(localizeAnim("scene/on_roof/turn_sit"))
        when (fallType) {
            FallType.CHIMNEY_FALL -> {
                playAnimation(localizeAnim("scene/on_roof/down_chimney"))
                playAnimation("scene/on_roof/chimney_fall")
                addDelay(1000)
                addCallback { placeAtChimney() }
                addAction(NamedAnimationCommand("scene/on_roof/chimney_black"))
                addCallback { moveToBench() }
            }
            FallType.BACKYARD_FALL -> {
                playAnimation(localizeAnim("scene/on_roof/down"))
                addCallback { placeOnRoof() }
            }
            FallType.BENCH_FALL -> {
                // Landmark 34 gives the bench height; the value is read when the sequence is
                // built.
                val benchY = sceneLandmarks.findById(34).position.data[1]
                addAction(object : NamedAnimationCommand(localizeAnim("scene/on_roof/fail")) {
                    override fun start() {
                        super.start()
                        onFrame {
                            val entry = checkNotNull(script.spineActor.trackAt(0))
                            // Track time is converted to 30 fps frames; after frame 20 the cat is
                            // drawn at the lower depth 1219 instead of 1221.
                            if ((entry.getTrackTime() * 30).toInt() > 20) {
                                cat.setPseudoZ(1219f)
                            }
                        }
                    }
                })
                val failIdleCount = Random.nextInt(1, 5)
                for (i in 0 until failIdleCount) playAnimation("scene/on_roof/fail_idle")
                // Depth override is cleared just before the fall so the cat sorts normally
                // afterwards.
                addCallback { clearPseudoZ() }
                playAnimation("scene/on_roof/fall")
                addCallback { placeOnBench() }
            }
        }
        addAction(EndAction())
    }

    private fun placeOnRoof() {
        cat.startAnimation("idle/default")
        cat.levelId = LevelLookup.AreaType.BACKYARD
        cat.worldX = getRoofX()
        cat.worldZ = getVillageArena().levels.backyard.z
        cat.direction = if (Random.nextBoolean()) 1 else 2
    }

    private fun getRoofX(): Float {
        val plankX = getVillageArena().landmarks.findById(2).position.data[0]
        // The roof spot is 95 units left of landmark 2, the same offset the factory uses.
        return plankX + -95f
    }

    private fun placeAtChimney() {
        cat.worldX = getRoofX()
        cat.worldZ = getVillageArena().levels.bench.z
    }

    private fun placeOnBench() {
        cat.startAnimation("idle/default")
        cat.levelId = LevelLookup.AreaType.BENCH
        cat.worldX = 15f
        cat.worldZ = getVillageArena().levels.bench.z
        cat.direction = 2
        // Clears track 0's stored name before the walk animation is played.
        cat.trackNames[0] = ""
        cat.playWalkAnimation("walk")
        addChild(CommandGo(position.add(Point2(100f, 0f))))
    }

    private fun moveToBench() {
        cat.levelId = LevelLookup.AreaType.BENCH
        cat.worldX += 350f
        cat.direction = 2
        cat.startAnimation("idle/default")
        addChild(AnimalScript.ExitOffscreenScript())
    }

    private fun clearPseudoZ() {
        cat.setPseudoZ(Float.NaN)
    }

    override fun onActivate() {
        // Zero, one or two idle animations play before the turn.
        idleCount = Random.nextInt(3)
        cat.activity = "cat_roof"
        val types = arrayOf(FallType.CHIMNEY_FALL, FallType.BACKYARD_FALL, FallType.BENCH_FALL)
        fallType = RandomHolder.pick(types)
        // This flag forces one idle and the chimney fall, making the sequence repeatable.
        if (MpLogger.rd) {
            idleCount = 1
            fallType = FallType.CHIMNEY_FALL
        }
        if (!cat.isMirrored) cat.activate()
        cat.direction = 2
        cat.setWorldPositionXZ(Point2(getRoofX() + 15, getVillageArena().levels.bench.z))
        // Starts at depth 1221 so the cat draws in front while on the roof; deactivation resets it
        // with NaN.
        cat.setPseudoZ(1221f)
        playAnimation(localizeAnim("scene/on_roof/start"))
    }

    override fun onDeactivate() {
        cat.clearActivityState()
        // NaN clears the depth override even if the sequence was interrupted.
        cat.setPseudoZ(Float.NaN)
    }

    private enum class FallType {
        CHIMNEY_FALL,
        BACKYARD_FALL,
        BENCH_FALL
    }

    class Factory(arena: VillageArena) : ArenaTarget() {
        init {
            levelId = LevelLookup.AreaType.BACKYARD
            x = arena.landmarks.findById(2).position.data[0] + -95f
            pinned = false
        }

        override fun createRenderer(): Script {
            return CatRoofLife()
        }
    }

    companion object {
        private val idleAnimations = AnimationNames.createSequence(
            "scene/on_roof/idle_a", 2, 1)

    }
}
