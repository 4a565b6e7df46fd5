/*
 * Runs the village pig through a walk with sounds driven by its animation events. onStart
 * activates the pig unless it is mirrored and gives it a "biped" gait whose callback builds a
 * WalkCommand for each command. It then picks a level and queues an instant-move CommandGo. Each
 * WalkCommand plays a looping track on spine track 1 and ties walk "step" events to the coffee
 * sound. It also chains random walk animations on track 2, whose events are looked up in
 * soundEvents.
 */
package app.raltenia

import actor.command.CommandGo
import animal.AnimalScript
import animal.CatPose
import app.arena.ArenaSoundPlayer
import app.command.Command
import app.ui.item.GuideItem
import rs.lib.mp.spine.SpineTrackEntry
import landscape.spine.SpineActor
import app.walk.LevelLookup
import kotlin.random.Random

class PigCoffeeWalkScript : AnimalScript("ScriptPigCoffeeWalkThrough") {
    val pig: PigActor
        get() {
            return villageArena.pig
        }

    /**
     * Built by the gait callback, one per command, and keeps the tracks it started so onComplete
     * can stop them.
     */
    inner class WalkCommand(command: Command) : GuideItem.TrackListener() {
        private val actor: SpineActor = command.script.arenaActor

        override fun onComplete() {
            actor.clearTrack(1)
            actor.clearTrack(2)
            // Detaches the track 2 listener so a later end event does not start another random
            // walk animation after completion.
            eventTrack?.removeListener()
        }

        override fun onLoopStart(walkTrack: SpineTrackEntry, direction: Int) {
            defaultTrack = actor.playAnimation(1, "walk/biped/default_track", true)

            // Only event type 5 named "step" plays the coffee sound; other events on the walk
            // track are ignored.
            walkTrack.setListener { _, eventType, _, eventName ->
                if (eventType == 5 && eventName == "step") {
                    pig.playCoffeeSound()
                }
            }

            startWalkEvents()
        }

        private fun startWalkEvents() {
            val track =
                actor.playAnimation(2, PigActor.walkTrackNames.random(), false)
            eventTrack = track

            // checkNotNull throws if playAnimation gave no track.
            checkNotNull(track).setListener { _, eventType, _, eventName ->
                when (eventType) {
                    // Restart with another random walk animation
                    3 -> startWalkEvents()
                    5 -> {
                        // Event names missing from soundEvents end the handler; for example
                        // "sniff" plays "village/pig_sniff".
                        val soundEvent = soundEvents[eventName] ?: return@setListener
                        val blurpSign =
                            if (eventName != "blurp") 0 else Random.nextFloat()
                                .compareTo(0.5f)
                        stateMachine.playSound(soundEvent)
                    }

                    else -> {}
                }
            }
        }

        private var defaultTrack: SpineTrackEntry? = null

        private var eventTrack: SpineTrackEntry? = null
    }

    override fun onReset() {
        pig.playAnimation("slow")
    }

    override fun onStart() {
        if (!pig.isMirrored) {
            pig.activate()
        }

        pig.setGait(GuideItem("biped").apply {
            title = "walk/biped"
            callback = { command -> WalkCommand(command) }
        })
        pig.pose = CatPose.STAND
        pig.levelId = arenaMap.levels.random().levelId
        // With flag 1 set, the random level chosen above is replaced by ABOVE_ROAD or BELOW_ROAD,
        // each picked at random.
        if (hasFlag(1)) {
            pig.levelId =
                arrayOf(
                    LevelLookup.AreaType.ABOVE_ROAD,
                    LevelLookup.AreaType.BELOW_ROAD
                ).random()
        }
        pig.faceDefaultDirection()
        CommandGo().also { go ->
            go.setInstantMove(true)
            this.addScript(go)
        }
    }

    companion object {
        /**
         * Maps spine event names from the walk animations to sound ids and is shared by every
         * instance.
         */
        private val soundEvents = mapOf(
            "drink_long" to "village/pig_drink_coffee",
            "blurp" to "village/pig_blurp",
            "sniff" to "village/pig_sniff",
        )
    }
}
