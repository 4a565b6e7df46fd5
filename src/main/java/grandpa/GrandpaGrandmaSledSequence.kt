/*
 * Repeating sled-ride animation that puts grandma on her own ride script. On each idle step it
 * runs a SledRideScript child using a level and grandpa's direction. It repeats at least four
 * times, with a 0.4 repeat chance. Cancelling grandma's script marks the sequence finished, and
 * then updateSequence skips giving her a wander scene.
 */
package grandpa

import app.arena.ArenaLevel
import app.village.grandma.GrandmaActor
import app.village.grandma.GrandmaScript
import app.village.grandma.GrandmaWanderScene
import kotlin.random.Random
import util.DirectionUtils
import village.RandomRepeatAnimation
import village.VillageArena
import map.VillageLevel

class GrandpaGrandmaSledSequence: RandomRepeatAnimation("ScriptGrandpaGrandmaSledSequence") {

    private var levelId = ArenaLevel.LevelId.UNDEFINED_ID
    override var finished = false


    init {
        setMinRepeats(4)
        setRepeatChance(0.4f)
    }


    override fun initialize() {
        addFinishListener { grandma.activate() }

        grandma.runScript(GrandmaSledRideScript())
    }

    override fun onIdle() {
        // Adds a 2000 ms delay unless getPlayedRepeats returns exactly 1.
        if (getPlayedRepeats() != 1) {
            startDelay(2000L)
        }
        var levelId = levelId
        // With no level set, BACKYARD is picked with a 0.3 chance and ROAD otherwise. Only the
        // local copy changes, so every run picks again.
        if (levelId == ArenaLevel.LevelId.UNDEFINED_ID) {
            levelId = if (Random.nextFloat() < 0.3f) VillageLevel.Id.BACKYARD else VillageLevel.Id.ROAD
        }

        val delegate = SledRideScript(levelId as VillageLevel.Id, DirectionUtils.toDirection(villageArena.grandpa.direction))
        delegate.setMask(getMask())
        // A child cancelled while this sequence is still live cancels the whole sequence.
        runChild(delegate) {
            if (it.isCancelled && !isCancelled) {
                cancel()
            }
        }
    }

    /**
     * Grandma gets a fresh wander scene, with its timers already started, only when finished was
     * not set. cleanUp runs either way.
     */
    override fun updateSequence() {
        if (!finished) {
            // start wander timer
            grandma.releaseResources()
            val wanderScript = GrandmaWanderScene()
            wanderScript.startTimers()
            grandma.runScript(wanderScript)
        }
        cleanUp()
    }



    fun setLevelId(levelId: ArenaLevel.LevelId) {
        this.levelId = levelId
    }

    private fun markFinished() {
        finished = true
        finish()
    }

    val grandma: GrandmaActor
        get() = villageArena.grandma

    private val villageArena: VillageArena
        get() = arena as VillageArena


    inner class GrandmaSledRideScript : GrandmaScript("sledRide-grandma") {

        override fun updateSequence() {
            if (isCancelled) {
                markFinished()
            }
        }
    }

}
