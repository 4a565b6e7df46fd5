/*
 * Sets up the pig as an Animal: the init block fixes its skeleton, scale and gait table, and each
 * gait's callback hands back a track listener. onLoaded adds step and coffee events to the spine
 * state data, resets the skeleton and selects the biped gait. PigEventHandler plays a
 * season-dependent footstep sound on "step" events from track 5, and PigWalkTrackHandler drives
 * track 1 for the biped gait. Pose changes go through PigChangePoseTask, and when a script
 * finishes the pig falls back to PigWanderScript.
 */
package app.raltenia

import animal.Animal
import animal.CatPose
import app.arena.ArenaSoundPlayer
import app.arena.BaseArena
import app.command.Command
import app.ui.item.GuideItem
import app.village.human.VillageHuman
import app.ids.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import landscape.spine.AnimationParams
import landscape.spine.Curve
import landscape.spine.SpineActor
import time.units.AnimationNames

class PigActor(arena: BaseArena) : Animal(arena) {

    /**
     * When true, updateColorTransform2 also lights the slots named in glowEvents.
     */
    var glowing = false
    /**
     * PigWanderScript reads this and only starts a rocket launch when Clock.now() is more than
     * 3600000 past this value.
     */
    var lastCoffeeTime = 0L

    init {
        name = "pig"
        prefix = "pig"
        label = "pig"
        slotNames = arrayOf("pig.skel")
        poseAnimation = "walk_1"
        flipMode = 2
        scale = 0.78124994f
        isDirty = true
        stride = 60f
        walkSpeed = 0f
        runSpeed = 0f

        gaitRun = GuideItem("run").apply {
            scale = 8f
            // Curve values scale with projectorScale; with projectorScale 2, this click curve
            // becomes 334 and the long click curve 549.
            clickAction = Curve(projectorScale * 167f)
            longClickAction = Curve(projectorScale * 274.5f)
            callback = { command -> createRunTrack(this@PigActor, command) }
        }

        // The biped gait is the one onLoaded selects by key, and it is the only gait whose
        // listener is a PigWalkTrackHandler rather than a PigEventHandler.
        registerGait(GuideItem("biped").apply {
            tag = CatPose.VERTICAL
            title = "walk/" + gaitName
            clickAction = Curve(projectorScale * 42.6f, projectorScale * 32.4f)
            longClickAction = Curve(projectorScale * 47.6f)
            callback = { command -> createBipedTrack(command) }
        })

        registerGait(GuideItem("slow").apply {
            title = "walk/" + gaitName
            clickAction = Curve(projectorScale * 5f, projectorScale * 4.9f)
            longClickAction = Curve(projectorScale * 29.4f, projectorScale * 12.6f)
            callback = { command -> createSlowTrack(this@PigActor, command) }
        })

        registerGait(GuideItem("fun").apply {
            title = "walk/" + gaitName
            aspectRatio = 100f
            clickAction = Curve(projectorScale * 37.7f, projectorScale * 12.8f)
            longClickAction = Curve(projectorScale * 37.7f)
            callback = { command -> createFunTrack(this@PigActor, command) }
        })
    }

    private fun createBipedTrack(command: Command): GuideItem.TrackListener {
        return PigWalkTrackHandler(command)
    }

    private fun createRunTrack(pig: PigActor, command: Command): GuideItem.TrackListener {
        return PigEventHandler()
    }

    private fun createFunTrack(pig: PigActor, command: Command): GuideItem.TrackListener {
        return PigEventHandler()
    }

    private fun createSlowTrack(pig: PigActor, command: Command): GuideItem.TrackListener {
        return PigEventHandler()
    }

    /**
     * The base transform runs first so the glow slots are applied on top of it, and only while
     * glowing is set.
     */
    override fun updateColorTransform2() {
        super.updateColorTransform2()
        if (glowing) {
            applyLightSlots(glowEvents)
        }
    }

    /**
     * Marks "step" events at fixed positions in each walk animation; slow/default gets four,
     * spaced 5 apart from 2 to 17, and each biped start and end variant gets two. PigEventHandler
     * reacts to this event name.
     */
    private fun addStepEvents() {
        val data = spine.stateData
        data.addEvent("walk/slow/default", 2, "step")
        data.addEvent("walk/slow/default", 7, "step")
        data.addEvent("walk/slow/default", 12, "step")
        data.addEvent("walk/slow/default", 17, "step")
        data.addEvent("walk/fun/default", 5, "step")
        data.addEvent("walk/fun/default", 10, "step")
        data.addEvent("walk/fun/default", 15, "step")
        data.addEvent("walk/fun/default", 20, "step")
        data.addEvent("walk/biped/default", 16, "step")
        data.addEvent("walk/biped/default", 30, "step")
        data.addEvent("walk/biped/start_left", 10, "step")
        data.addEvent("walk/biped/start_left", 23, "step")
        data.addEvent("walk/biped/start_right", 10, "step")
        data.addEvent("walk/biped/start_right", 25, "step")
        data.addEvent("walk/biped/end_left", 15, "step")
        data.addEvent("walk/biped/end_left", 30, "step")
        data.addEvent("walk/biped/end_right", 15, "step")
        data.addEvent("walk/biped/end_right", 25, "step")
    }

    private fun addCoffeeEvents() {
        val data = spine.stateData
        data.addEvent("walk/biped/coffee_track_2", 55, "drink_long")
        data.addEvent("walk/biped/coffee_track_2", 125, "blurp")
        data.addEvent("walk/biped/coffee_track_3", 90, "sniff")
    }

    private fun addAllEvents() {
        addStepEvents()
        addCoffeeEvents()
    }

    /**
     * Does nothing on a disposed pig and never replaces a script that is already running.
     */
    private fun runIdleScript(pig: PigActor) {
        if (pig.isDisposed) {
            return
        }
        if (pig.script == null) {
            pig.runScript(PigWanderScript())
        }
    }

    /**
     * Events are only added while the pig is not busy. The reset clears the tracks, sets empty
     * animations with zero mix and restores the setup pose before the biped gait is applied;
     * getValue throws NoSuchElementException if no gait is registered under "biped".
     */
    override fun onLoaded() {
        if (!isBusy) {
            addAllEvents()
        }
        spine.isPlaying = true
        spine.state.clearTracks()
        spine.state.setEmptyAnimations(0f)
        spine.skeleton.setToSetupPose()
        setGait(gaits.getValue("biped"))
    }

    override fun createPose(pose: CatPose): Command {
        return PigChangePoseTask(pose)
    }

    override fun onTrackStarted(
        track: Int,
        data: AnimationParams,
        entry: SpineTrackEntry?
    ) {
    }

    override fun doScriptFinish(script: Script) {
        // Posted through threadController, so the idle check runs from there rather than inside
        // doScriptFinish.
        threadController.post { runIdleScript(this) }
    }

    companion object PigConstants {
        val walkTrackNames = AnimationNames.buildNames("walk/biped/coffee_track_", 3, 1)
        private val glowEvents = arrayOf("fire2", "fire3", "fire4", "fire5", "glow", "light_k3", "light_k4")
    }

    private inner class PigEventHandler: GuideItem.TrackListener() {

        override fun onLoopStart(
            walkTrack: SpineTrackEntry,
            loopIndex: Int
        ) {
            walkTrack.setListener { state, trackIndex, entry, eventName ->
                onWalkEvent(state, trackIndex, entry, eventName)
            }
        }

        private fun onWalkEvent(
            state: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            // Only "step" on track 5 plays a sound; any other event or track is ignored.
            if (trackIndex == 5 && eventName == "step") {
                playCoffeeSound()
            }
        }
    }

    fun startWandering() {
        loadAsync { runScript(PigWanderScript()) }
    }

    /**
     * Takes its actor from the command's script. Each loop start plays walk/biped/default_track on
     * track 1, and completion clears that track with an empty animation.
     */
    class PigWalkTrackHandler(command: Command) : GuideItem.TrackListener() {
        private val actor: SpineActor = command.script.arenaActor
        private var walkTrack: SpineTrackEntry? = null

        override fun onComplete() {
            actor.setEmptyAnimation(1)
        }

        override fun onLoopStart(
            walkTrack: SpineTrackEntry,
            loopIndex: Int
        ) {
            this.walkTrack = actor.playAnimation(1, "walk/biped/default_track", false)
        }
    }

    /**
     * Winter uses the snow step list and any other season the grass list; one name is picked at
     * random and ".ogg" is appended, so a picked name x is played as x.ogg.
     */
    fun playCoffeeSound() {
        val coffeeSounds: Array<String>
        coffeeSounds =
            if (context.seasonId == "winter") {
                VillageHuman.snowStepSounds
            } else {
                VillageHuman.grassStepSounds
            }
        var sound = Random.pick(coffeeSounds)
        sound = "$sound.ogg"
        arenaSoundPlayer.playSound(sound)
    }
}
