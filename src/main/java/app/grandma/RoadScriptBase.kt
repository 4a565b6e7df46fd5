package app.grandma

import animal.LevelTarget
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.walk.LevelLookup.AreaType
import grandpa.Grandpa
import util.DirectionUtils
import village.dog.DogActor

/**
 * A scene of grandpa and the dog on the road: the dog comes to the road spot [setDistance] in front of grandpa, and
 * the two take their turns there (grandpa A, the dog B); subclasses queue each side's commands.
 */
abstract class RoadScriptBase(val id: String, val grandpa: Grandpa, val dog: DogActor) : VillageActorBase(grandpa, dog) {
    private var roadDistance = 0f

    /** The scene's target, the dog's spot by default. */
    var target: ArenaTarget? = null
        private set

    /** How far in front of grandpa the dog comes. */
    fun setDistance(value: Float) {
        roadDistance = value
    }

    fun dogActor(): DogActor = dog

    /** The road spot [setDistance] in front of grandpa. */
    fun defaultTarget(): ArenaTarget = RoadTarget()

    fun applyTarget(target: ArenaTarget) {
        this.target = target
    }

    /** Queues grandpa's part of the scene. */
    open fun queueGrandpaCommands(actor: ScriptArenaActor) {}

    /** Queues the dog's part of the scene, once it stands at the target. */
    open fun queueDogCommands(actor: ScriptArenaActor) {}

    /** The road spot in front of grandpa, facing him. */
    inner class RoadTarget : LevelTarget(AreaType.ROAD) {
        init {
            x = grandpa.worldX + DirectionUtils.sign(grandpa.direction) * roadDistance
            setDirection2(DirectionUtils.opposite(grandpa.direction))
            setPinned(true)
        }
    }

    /** Joins grandpa's and the dog's running scripts to the scene. */
    inner class PrepareScript : ScriptArenaActor("${id}_prepare") {
        override fun onStart() {
            super.onStart()
            // Done first, so that the scene takes the dog's running scene (the task that runs this one) as its side.
            finish()
            if (!initialized) initialize()
        }
    }
}
