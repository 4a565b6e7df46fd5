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
import skeleton.SpineActor
import time.units.AnimationNames

class PigActor(arena: BaseArena) : Animal(arena) {

    var glowing = false
    var lastCoffeeTime = 0L

    init {
        name = "pig"
        setPrefix("pig")
        setLabel("pig")
        setSlotNames(arrayOf("pig.skel"))
        setPoseAnimation("walk_1")
        // Flip mode and scale are fixed per skeleton; the walk and run speeds start at zero.
        flipMode = 2
        scale = 0.78124994f
        setDirtyFlag(true)
        setStride(60f)
        walkSpeed = 0f
        runSpeed = 0f

        setRunGuide(GuideItem("run").apply {
            setScale2(8f)
            // Guide curve values are multiplied by projectorScale so they follow the projection
            // scale.
            setClickAction(Curve(projectorScale * 167f))
            setLongClickAction(Curve(projectorScale * 274.5f))
            setCallback { command -> createRunTrack(this@PigActor, command) }
        })

        addGuide(GuideItem("biped").apply {
            setTag(CatPose.VERTICAL)
            setTitle("walk/" + gaitName)
            setClickAction(Curve(projectorScale * 42.6f, projectorScale * 32.4f))
            setLongClickAction(Curve(projectorScale * 47.6f))
            setCallback { command -> createBipedTrack(command) }
        })

        addGuide(GuideItem("slow").apply {
            setTitle("walk/" + gaitName)
            setClickAction(Curve(projectorScale * 5f, projectorScale * 4.9f))
            setLongClickAction(Curve(projectorScale * 29.4f, projectorScale * 12.6f))
            setCallback { command -> createSlowTrack(this@PigActor, command) }
        })

        addGuide(GuideItem("fun").apply {
            setTitle("walk/" + gaitName)
            setAspectRatio(100f)
            setClickAction(Curve(projectorScale * 37.7f, projectorScale * 12.8f))
            setLongClickAction(Curve(projectorScale * 37.7f))
            setCallback { command -> createFunTrack(this@PigActor, command) }
        })
    }

    private fun createBipedTrack(command: Command): GuideItem.TrackListener {
        return PigWalkTrackHandler(command)
    }

    private fun createRunTrack(pig: PigActor, command: Command): GuideItem.TrackListener {
        // The run, fun and slow guides share the coffee-sound step handler; the pig and command
        // arguments go unused.
        return app.raltenia.PigEventHandler()
    }

    private fun createFunTrack(pig: PigActor, command: Command): GuideItem.TrackListener {
        return app.raltenia.PigEventHandler()
    }

    private fun createSlowTrack(pig: PigActor, command: Command): GuideItem.TrackListener {
        return app.raltenia.PigEventHandler()
    }

    override fun updateColorTransform2() {
        super.updateColorTransform2()
        if (glowing) {
            // Glow slots are lit only while glowing is set.
            applyLightSlots(glowEvents)
        }
    }

    /**
     * Step events are added at fixed frame numbers per walk animation, two or four per cycle.
     */
    private fun addStepEvents() {
        val data = spine.getStateData()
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
        val data = spine.getStateData()
        // Coffee track events mark drinking, a burp and a sniff at fixed frames.
        data.addEvent("walk/biped/coffee_track_2", 55, "drink_long")
        data.addEvent("walk/biped/coffee_track_2", 125, "blurp")
        data.addEvent("walk/biped/coffee_track_3", 90, "sniff")
    }

    private fun addAllEvents() {
        addStepEvents()
        addCoffeeEvents()
    }

    private fun runIdleScript(pig: PigActor) {
        if (pig.isDisposed()) {
            return
        }
        // A new wander script starts only when the pig is alive and has no script running.
        if (pig.getScript() == null) {
            pig.runScript(PigWanderScript())
        }
    }

    override fun onLoaded() {
        // Events are added only when the actor isn't busy.
        if (!isBusy()) {
            addAllEvents()
        }
        spine.setPlaying(true)
        // Tracks are cleared and the skeleton reset to its setup pose before the biped guide is
        // chosen, so no old animation leaks into the new guide.
        spine.getState().clearTracks()
        spine.getState().setEmptyAnimations(0f)
        spine.getSkeleton().setToSetupPose()
        setCurrentGuide(getGaits().getValue("biped") as GuideItem)
    }

    override fun createPose(pose: CatPose): Command {
        return PigChangePoseTask(pose)
    }

    override fun onTrackStarted(
        track: Int,
        data: AnimationParams,
        entry: SpineTrackEntry
    ) {
    }

    override fun doScriptFinish(script: Script) {
        // Posted instead of called directly, so the new idle script starts after the finishing
        // script has fully ended.
        getThreadController().post { runIdleScript(this) }
    }

    companion object PigConstants {
        val walkTrackNames = AnimationNames.ArrayHelper.createSequence("walk/biped/coffee_track_", 3, 1)
        private val glowEvents = arrayOf("fire2", "fire3", "fire4", "fire5", "glow", "light_k3", "light_k4")
    }

    private inner class PigEventHandler: GuideItem.TrackListener() {

        override fun onLoopStart(
            walkTrack: SpineTrackEntry,
            loopIndex: Int
        ) {
            walkTrack.listener = { state, trackIndex, entry, eventName ->
                onWalkEvent(state, trackIndex, entry, eventName)
            }
        }

        private fun onWalkEvent(
            state: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            // Only step events on track 5 play a sound; other tracks and event names are ignored.
            if (trackIndex == 5 && eventName == "step") {
                playCoffeeSound()
            }
        }
    }

    fun startWandering() {
        load { runScript(PigWanderScript()) }
    }

    class PigWalkTrackHandler(command: Command) : GuideItem.TrackListener() {
        private val actor: SpineActor = command.getActor() as SpineActor
        private var walkTrack: SpineTrackEntry? = null

        override fun onComplete() {
            // On completion track 1 is emptied, ending the overlay played in onLoopStart.
            actor.setEmptyAnimation(1)
        }

        override fun onLoopStart(
            walkTrack: SpineTrackEntry,
            loopIndex: Int
        ) {
            // Plays once per loop start on track 1, not looped.
            this.walkTrack = actor.playAnimation(1, "walk/biped/default_track", false)
        }
    }

    fun playCoffeeSound() {
        val model = getBoundsHelper()
        val context = getContext()
        val coffeeSounds: Array<String>
        coffeeSounds =
            if (context.getCalendar().getSeason() == "winter") {
                VillageHuman.getWinterStepSounds()
            } else {
                VillageHuman.getStepSounds()
            }
        var sound = Random.pick(coffeeSounds)
        sound = "$sound.ogg"
        ArenaSoundPlayer.playSoundFor(model, sound)
    }
}
