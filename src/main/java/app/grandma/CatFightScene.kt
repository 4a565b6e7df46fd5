/*
 * Stages a two-cat fight driven by a shared counter and a phase enum. thinkingA acts only on odd
 * counter values and thinkingB only on even ones, and each bumps the counter to hand over the
 * turn. onCounterStep moves the phase from IDLE through END and picks the winning animation when
 * it leaves LOOP. At END the outcome decides where each cat is placed and whether it runs to an
 * exit. The spawn targets place the cats facing each other, and their scripts wait until both cats
 * hold the fight activity.
 */
package app.grandma

import animal.CatPose
import animal.GoTargetScript
import app.arena.ScriptArenaActor
import app.arena.ArenaTarget
import app.cat.Cat
import app.cat.CatScript
import app.command.NamedAnimationCommand
import actor.command.CommandGo
import actor.command.ExtractAiCommand
import actor.command.WalkScript
import app.ids.RandomPicker
import behavior.WaitScript
import village.ExitTarget
import script.Script
import sound.AudioHandle
import logging.Log
import util.DirectionUtils

class CatFightScene(
    cat1: Cat,
    cat2: Cat,
) : VillageActorBase(cat1, cat2) {
    val tag: String = "cat_fight"
    val firstCat: Cat = cat1
    val secondCat: Cat = cat2
    val firstCatBounds
        get() = firstCat.levelId
    /**
     * Captured once at construction, so the END placements are offsets from where the first cat
     * stood then.
     */
    val startX = cat1.worldX
    val direction = cat1.direction

    /**
     * Stays as the orange win unless the LOOP step picks another; thinkingB compares against these
     * exact strings.
     */
    private var winAnimation = "scene/cats_fight/win_orange"

    private var phase = Phase.IDLE
    lateinit var soundFight: AudioHandle

    override fun onInit() {
        // The second cat stays hidden until thinkingB reaches END or the approach script's
        // callback shows it.
        secondCat.isVisible = false

        soundFight = scene.loadArenaAsset("village/cat_fight.ogg")
        soundFight.play()
    }

    enum class Phase {
        IDLE,
        START,
        LOOP,
        FINAL,
        END,
    }

    companion object {}

    override fun onCounterStep() {
        when (phase) {
            Phase.IDLE -> phase = Phase.START
            Phase.START -> phase = Phase.LOOP
            Phase.LOOP -> {
                // The weights give orange 0.5 and give black and draw 0.2 each; the pick then
                // stays fixed through FINAL and END.
                winAnimation = RandomPicker(arrayOf(
                    0.5f to "scene/cats_fight/win_orange",
                    0.2f to "scene/cats_fight/win_black",
                    0.2f to "scene/cats_fight/win_draw",
                ))
                    .pick()
                phase = Phase.FINAL
            }

            Phase.FINAL -> phase = Phase.END
            Phase.END -> {}
        }
    }

    override fun onBeforeStart() {
        soundFight.dispose()
    }

    override fun thinkingA(s: ScriptArenaActor) {
        // The first cat acts on odd counter values, the second on even ones.
        if (counter % 2 == 0) return
        setCounter(counter + 1)

        when (phase) {
            Phase.START -> {
                s.stateMachine.playSoundObject(soundFight, volume = 0.5f)
                s.add(NamedAnimationCommand("scene/cats_fight/start"))
            }

            Phase.LOOP -> {
                s.add(NamedAnimationCommand("scene/cats_fight/loop"))
            }

            Phase.FINAL -> {
                s.add(NamedAnimationCommand(winAnimation))
            }

            Phase.END -> {
                // On a black win or a draw, the first cat turns round and is placed ahead of
                // startX in its new facing, 400 for black or 172 for a draw, then runs to an exit.
                // For example, startX 500 with a negative new facing gives worldX 100 for black.
                if (winAnimation == "scene/cats_fight/win_black" || winAnimation == "scene/cats_fight/win_draw") {
                    firstCat.direction = DirectionUtils.opposite(firstCat.direction)
                    val runX = if (winAnimation == "scene/cats_fight/win_black") {
                        400f
                    } else {
                        172f
                    }
                    firstCat.worldX = startX + DirectionUtils.sign(firstCat.direction) * runX
                    firstCat.isStanding = false
                    firstCat.pose = CatPose.STAND
                    val go = GoTargetScript(ExitTarget())
                    go.animationName = "run"
                    s.addScript(go)

                    // Queued after the run script, so the reset and extractAI follow it.
                    s.addCallback {
                        s.arenaActor.resetState()
                        s.extractAI()
                    }
                } else {
                    // On an orange win, the first cat stays in place, idles standing and calls
                    // extractAI at once without running.
                    firstCat.pose = CatPose.STAND
                    firstCat.setAnimation("idle/default")
                    s.arenaActor.resetState()
                    s.extractAI()
                }
            }

            Phase.IDLE -> {}
        }
    }

    override fun thinkingB(s: ScriptArenaActor) {
        // Mirrors thinkingA: this side acts only on even counter values.
        if (counter % 2 != 0) return
        setCounter(counter + 1)

        // Before END this turn only advances the counter, so the second cat does nothing visible
        // through START, LOOP and FINAL.
        if (phase != Phase.END) return

        secondCat.isVisible = true
        secondCat.isStanding = false

        // On a black win, the second cat keeps its spawn facing and starts 120 past startX before
        // running out.
        if (winAnimation == "scene/cats_fight/win_black") {
            secondCat.pose = CatPose.STAND

            val runX = 120f

            secondCat.worldX = startX + DirectionUtils.sign(secondCat.direction) * runX
            val go = GoTargetScript(ExitTarget())
            go.animationName = "run"
            s.addScript(go)
        } else {
            // On an orange win it faces the same way as the first cat and is placed 239 away; on a
            // draw it faces the opposite way and is placed 235 away.
            secondCat.direction = if (winAnimation == "scene/cats_fight/win_orange") {
                firstCat.direction
            } else {
                DirectionUtils.opposite(firstCat.direction)
            }
            val runX = if (winAnimation == "scene/cats_fight/win_orange") {
                239f
            } else {
                235f
            }
            secondCat.worldX = startX + DirectionUtils.sign(secondCat.direction) * runX
            val go = GoTargetScript(ExitTarget())
            go.animationName = "run"
            s.addScript(go)
        }

        // Runs after the exit script: it resets, extracts the AI, finishes, and releases the
        // second cat's resources last.
        s.addCallback {
            s.arenaActor.resetState()
            s.add(ExtractAiCommand())
            s.finish()
            secondCat.releaseResources()
        }
    }

    /**
     * Spawn target for the first cat at startX in its level, facing the scene direction, pinned
     * and with snapping on.
     */
    inner class FirstCatSpawn : ArenaTarget(
        startX,
        firstCatBounds,
    ) {

        init {
            setDirection2(this@CatFightScene.direction)
            setPinned(true)
            setSnapEnabled(true)
        }

        override fun createRenderer(): Script {
            return FirstCatFightAction(this@CatFightScene)
        }

        private inner class FirstCatFightAction(
            private val scene: CatFightScene,
        ) : CatScript("CatFight") {
            override fun onIdle() {
                // Both cats must hold the fight activity; otherwise the first cat walks to an
                // exit.
                if (scene.firstCat.isActivityActive(scene.tag) && scene.secondCat.isActivityActive(scene.tag)) {
                    if (scene.secondCat.activity != scene.tag) {
                        // If the second cat is not yet in the fight, wait, but only when no
                        // animation script is already attached.
                        if (animal.animScript == null) {
                            attachScript(WaitScript())
                        }
                    } else {
                        // Once the second cat is in the fight, cancel its running animation script
                        // and sit. Then hand this scene over as the interaction, or log a warning
                        // if the second cat has no script.
                        val activeScene = scene.secondCat.animScript
                        if (activeScene != null && activeScene.isStarted) {
                            activeScene.cancel()
                        }
                        playPose(CatPose.SIT)
                        addCallback {
                            val cat2 = scene.secondCat
                            if (cat2.script != null) {
                                interaction = scene
                            } else {
                                Log.warning("cat2.script is null")
                            }
                        }
                    }
                } else {
                    addScript(GoTargetScript(ExitTarget()))
                }
            }

            override fun doFinish() {
                super.doFinish()
                cat.finishActivity()
            }

            override fun onStart() {
                scene.firstCat.stopMotion()
            }
        }
    }

    /**
     * Spawn target 76 units ahead of the first cat along the scene direction, at its z and facing
     * back; for example, worldX 300 with a positive sign gives 376.
     */
    inner class SecondCatSpawn : ArenaTarget(
        firstCat.worldX + DirectionUtils.sign(this@CatFightScene.direction) * 76f,
        firstCatBounds,
    ) {

        init {
            z = firstCat.worldZ
            setDirection2(DirectionUtils.opposite(this@CatFightScene.direction))
            setPinned(true)
            setSnapEnabled(true)
        }

        override fun createRenderer(): Script {
            return SecondCatApproachAction(this@CatFightScene)
        }

        private inner class SecondCatApproachAction(
            private val scene: CatFightScene,
        ) : CatScript("CatFight2") {
            override fun onIdle() {
                if (scene.firstCat.isActivityActive(scene.tag) && scene.secondCat.isActivityActive(scene.tag)) {
                    if (scene.firstCat.activity != scene.tag) {
                        attachScript(WaitScript())
                    } else {
                        // If the first cat's animation script is running, it is cancelled and this
                        // idle step ends there.
                        val activeScene = scene.firstCat.animScript
                        if (activeScene != null && activeScene.isStarted) {
                            activeScene.cancel()
                            return
                        }
                    }
                } else if (!scene.scene.isInView(scene.secondCat)) {
                    addCallback {
                        scene.secondCat.isVisible = true
                        scene.secondCat.isStanding = true
                    }
                    add(WalkScript("run"))
                    addScript(CommandGo().apply { setInstantMove(true) })
                }
            }

            override fun onStart() {
                scene.secondCat.stopMotion()
                // The second cat has come to its spot: it enters the fight the first cat waits for.
                scene.secondCat.enterGoingActivity()
            }
        }
    }
}
