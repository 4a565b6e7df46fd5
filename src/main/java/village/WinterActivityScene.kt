/*
 * Groups scripted tasks that drive the pig, dog and grandpa of a village arena. The scene holds
 * the arena and gives the tasks the pig as tractorActor and the grandpa through getGrandpaActor.
 * TestWalkTask places the pig behind a placement and walks it there. The sausage, stick and sugar
 * tasks run a prepare command, then keep the dog waiting until the grandpa no longer holds the
 * labelled item. Stick2Task, Sugar2Task and ContextCheckTask make the dog take the labelled item
 * and throw if it cannot. The extensions at the end give Animal and ArenaTarget the names the
 * tasks call.
 */
package village

import animal.CatPose
import animal.GoTargetScript
import app.arena.ScriptArenaActor
import command.ActorCommand
import app.grandma.DogEatsSausageScene
import app.grandma.GardenScript
import app.grandma.AboveRoadScript
import app.raltenia.PigFootballScript
import village.dog.DogBehavior
import util.DirectionUtils

class WinterActivityScene {
    class  TestWalkTask(private val scene: WinterActivityScene, private val placement: PigFootballScript.PigFootballPlacement, private val index: Int) : ScriptArenaActor("test") {
        override fun onStart() {
            scene.tractorActor.reset()
            scene.tractorActor.setPose(CatPose.STAND)
            scene.tractorActor.setGait("slow")
            scene.tractorActor.setLane(placement.lane)
            scene.tractorActor.direction = placement.direction
            // If sign gives 1 for the direction, a placement at x 500 puts the pig at 300, which
            // is 200 units behind the target on the side it walks from.
            scene.tractorActor.worldX = placement.x - DirectionUtils.sign(scene.tractorActor.direction) * 200f
            val script = GoTargetScript(placement)
            script.setMask(index)
            // Odd indices turn the skip check on, and even ones leave it off.
            script.setSkipCheck((index and 1) != 0)
            addScript(script)
            startScript()
        }
    }

    /**
     * Unlike StickTask, the index masks only the check task, not this task.
     */
    class  SausageTask(private val dogEatsSausage: DogEatsSausageScene, private val sausageIndex: Int, private val scene: WinterActivityScene, private val label: String) : DogBehavior("sausage") {
        override fun onStart() {
            addScript(ActorCommand(dogEatsSausage.PrepareScript()))
            // When the check task finishes, the callback ends the waiting that the check task
            // began in its onStart.
            runScript(SausageCheckTask(scene, label, sausageIndex)) { getDog().stopWaiting() }
            startScript()
        }

        class SausageCheckTask(private val scene: WinterActivityScene, private val label: String, index: Int) : DogBehavior() {
            init {
                setMask(index)
            }

            /**
             * Polled each tick, it finishes on the first tick the grandpa no longer holds the
             * label.
             */
            override fun doTick(delta: Long) {
                if (!scene.getGrandpaActor().isHolding(label)) {
                    finish()
                }
            }

            override fun onStart() {
                getDog().startWaiting()
            }

        }
    }

    /**
     * The same index masks this task and its check task.
     */
    class  StickTask(private val index: Int, private val garden: GardenScript, private val scene: WinterActivityScene, private val label: String) : DogBehavior("stick") {
        init {
            setMask(index)
        }

        override fun onStart() {
            addScript(ActorCommand(garden.PrepareScript()))
            runScript(StickCheckTask(scene, label, index)) { getDog().stopWaiting() }
            startScript()
        }
        class StickCheckTask(private val scene: WinterActivityScene, private val label: String, index: Int) : DogBehavior() {
            init {
                setMask(index)
            }

            override fun doTick(delta: Long) {
                if (!scene.getGrandpaActor().isHolding(label)) {
                    finish()
                }
            }

            override fun onStart() {
                getDog().startWaiting()
            }
        }

    }

    class  Stick2Task(private val label: String) : DogBehavior("stick2") {
        override fun onStart() {
            startDogSit(CatPose.SIT)
            addCallback {
                // A failed take throws IllegalStateException out of the callback.
                if (!getDog().takeItem(label)) {
                    throw IllegalStateException("Check failed.")
                }
            }
            startScript()
        }
    }

    class  SugarTask(private val sugar: AboveRoadScript, private val index: Int, private val scene: WinterActivityScene, private val label: String) : DogBehavior("sugar") {
        override fun onStart() {
            addScript(ActorCommand(sugar.PrepareScript()))
            runScript(SugarCheckTask(scene, label, index)) { getDog().stopWaiting() }
            startScript()
        }

        class SugarCheckTask(private val scene: WinterActivityScene, private val label: String, index: Int) : DogBehavior() {
            init {
                setMask(index)
            }

            override fun doTick(delta: Long) {
                if (!scene.getGrandpaActor().isHolding(label)) {
                    finish()
                }
            }

            override fun onStart() {
                getDog().startWaiting()
            }

        }
    }

    /**
     * Same as Stick2Task, but the dog is not made to sit first.
     */
    class  Sugar2Task(private val label: String) : DogBehavior("sugar2") {
        override fun onStart() {
            addCallback {
                if (!getDog().takeItem(label)) {
                    throw IllegalStateException("Check failed.")
                }
            }
            startScript()
        }
    }

    /**
     * Unlike the other tasks, it passes no name to DogBehavior.
     */
    class  ContextCheckTask(private val label: String) : DogBehavior() {
        override fun onStart() {
            addCallback {
                if (!getDog().takeItem(label)) {
                    throw IllegalStateException("Check failed.")
                }
            }
            startScript()
        }
    }

    /* Written from the tasks' calls: the village the tasks play in. */
    private lateinit var arena: VillageArena

    constructor(arena: VillageArena) {
        this.arena = arena
    }

    /** The pig, who skis behind the tractor in winter. */
    val tractorActor: animal.Animal
        get() = arena.pig

    /**
     * This is a getter, so each call returns the arena's grandpa at that moment.
     */
    fun getGrandpaActor(): grandpa.Grandpa = arena.grandpa
}

/** The forms the scene's tasks call the pig and its placement by. */
fun animal.Animal.reset() = resetState()

fun animal.Animal.setPose(value: CatPose) {
    pose = value
}

/**
 * TestWalkTask uses this as setLane(placement.lane), which passes the target's level id straight
 * to the pig.
 */
fun animal.Animal.setLane(lane: app.arena.ArenaLevel.LevelId) = setLevelId(lane)

val app.arena.ArenaTarget.lane: app.arena.ArenaLevel.LevelId
    get() = getLevelId()

/**
 * Read on each access through getDirection2.
 */
val app.arena.ArenaTarget.direction: Int
    get() = getDirection2()
