/*
 * Runs a grandpa character's summer fishing scene, from walking out to a spot and casting, through
 * random idle actions, to walking home again. initScene loads and preloads six sounds, gets him to
 * position 18 (walking out through the door, or placed there directly) and queues the casting
 * animation. After that, each onIdle call picks the next action at random until the elapsed time
 * passes fishingTimeLimit, and then queues the walk home. The inner command classes play each
 * animation and tie sounds to animation events whose index is 5. handleEvent and the sleep branch
 * of onIdle share interactionPending, and SuccessAnimation's start and onUpdate share
 * currentFishAttachment.
 */
package grandpa

import landscape.spine.Curve
import app.cat.CatFishing
import geometry.Color2
import app.command.Command
import app.command.NamedAnimationCommand
import app.command.PlayAnimationCommand
import debug.DebugFlags
import graphics.ColorConverter
import color.ColorTransformUtils
import app.ui.item.GuideItem
import app.village.human.HomeAnimNames
import app.village.human.NewHomeInCommand
import app.village.human.NewHomeOutCommand
import app.village.human.ScriptHuman
import math.MathUtils
import actor.command.CommandGo
import actor.command.WaitDoorCommand
import rs.core.MpLogger
import app.arena.AnimationPlayer
import app.arena.EndAction
import sound.AudioHandle
import kotlin.random.Random

class GrandpaFishingScene : GrandpaScene2("grandpa_fishing"), AnimationPlayer.EventListener {

    private lateinit var soundFloat: AudioHandle
    private lateinit var soundFishBucket: AudioHandle
    private lateinit var soundDrinkingCola: AudioHandle
    private lateinit var soundCan: AudioHandle
    private lateinit var soundTwitch: AudioHandle
    private lateinit var soundEeh: AudioHandle
    /**
     * Fish attachment chosen by the current SuccessAnimation; onUpdate reads it to decide whether
     * the golden glow runs.
     */
    private var currentFishAttachment: String = ""
    /**
     * When it is "goldenFish", initScene skips the walk out and the cast and opens straight with a
     * catch.
     */
    var fishVariant: String? = null
    /**
     * Makes the forced golden catch happen only once per scene; any later catch picks a random
     * fish.
     */
    private var goldenFishCaught: Boolean = false
    /**
     * Set by a cat's interaction request; the next sleeping onIdle consumes it to guarantee one
     * more sleep round.
     */
    private var interactionPending: Boolean = false

    companion object {
        private const val garbageName = "garbage"
        /**
         * 60 seconds when MpLogger.rd is set, otherwise 180.
         */
        private val fishingTimeLimit = if (MpLogger.rd) 60f else (60 * 3f)
        private val trashItems = listOf("banka", "boot", "cola")
        /**
         * gold_fish is one of four names, so an ordinary catch also lands the golden fish and its
         * glow one time in four.
         */
        private val fishNames = listOf("fish_1", "fish_2", "fish_3", "gold_fish")

        /** Seconds he fishes before he packs up (the winter fishing's too). */
        fun getFishingTimeLimit(): Float = fishingTimeLimit

        fun getTrashItems(): List<String> = trashItems

        fun getFishNames(): List<String> = fishNames
    }

    /**
     * The start and finish-to-walk changes blend over 0.9 s, while the plain fail cuts in at once;
     * "fail_cola" is not matched here and falls through to the parent's blend time.
     */
    override fun getBlendTime(cur: String, next: String): Float {
        return when {
            next == "fishing/summer/start" -> 0.9f
            cur == "fishing/summer/finish" && next == "walk_normal" -> 0.9f
            next == "fishing/summer/fail" -> 0.0f
            else -> super.getBlendTime(cur, next)
        }
    }

    /**
     * Reports idle in any context except "winter".
     */
    override fun isIdle(): Boolean = getContextName() != "winter"

    override fun isNonRotationAnim(baseAnim: String): Boolean = false

    override fun onIdle() {
        // Checked before the sleep logic, so a sleeping grandpa also packs up once time runs out;
        // the fishing_sleep activity stays set until onExit removes it.
        if (getElapsedSeconds() > fishingTimeLimit) {
            getActorState().removeActivity("fishing")
            setupAnimations()
            return
        }

        if (getActorState().hasActivity("fishing_sleep")) {
            // While sleeping, sleep continues with probability 0.8 per idle, and for one more
            // round after a cat interaction request; otherwise the sleep ends and the idle roll below still
            // runs in the same call.
            if (interactionPending || Random.nextFloat() < 0.8f) {
                interactionPending = false
                addCommand(SleepAnimation())
                return
            } else {
                finishSleep()
            }
        }

        // every branch draws a fresh random number
        when {
            // Combined odds per idle round: idle 0.5, sleep 0.5×0.1 = 0.05, fail 0.45×0.2 = 0.09
            // (cola 0.027, plain 0.063), and a catch for the remaining 0.36.
            Random.nextFloat() < 0.5f -> playAnimation("fishing/summer/idle")
            Random.nextFloat() < 0.1f -> startSleep()
            Random.nextFloat() < 0.2f -> {
                if (Random.nextFloat() < 0.3f) {
                    addCommand(FailAnimation("fishing/summer/fail_cola"))
                } else {
                    addCommand(FailAnimation("fishing/summer/fail"))
                }
            }
            else -> addCommand(SuccessAnimation())
        }
    }

    /**
     * The finish animation, the turn to direction 1, the walk to 2, the door wait and the home
     * entry are queued in that order, but setActive(false) runs immediately, before any of them
     * play.
     */
    private fun setupAnimations() {
        addCommand(StopFishingAnimation())
        addAction {
            setActorDirection(1)
        }
        getGrandpa().setActive(false)
        addGoCommand(CommandGo(2))
        addCommand(WaitDoorCommand())
        addCommand(NewHomeInCommand())
        addCommand(EndAction())
    }

    private fun finishSleep() {
        // The activity is removed first so that the next onIdle no longer takes the sleep branch.
        getActorState().removeActivity("fishing_sleep")
        playTransition("fishing/summer/sleep/finish")
    }

    private fun startSleep() {
        // Posting fishing_sleep is what makes later onIdle calls enter the sleep branch.
        getActorState().post(ActivityCommand("fishing_sleep"))
        playTransition("fishing/summer/sleep/start")
    }

    /**
     * Only "interaction_request" events from a CatFishing sender are handled. A null sender fails
     * checkNotNull, and a request that comes while he isn't asleep fails the check, so callers
     * must send it only during sleep. The reply is "interaction_response" with the value 1.
     */
    fun handleEvent(event: AnimationPlayer.SceneEvent) {
        if (event.getType() == "interaction_request") {
            val sender = checkNotNull(event.getSender())
            if (sender is CatFishing) {
                interactionPending = true
                check(getActorState().hasActivity("fishing_sleep"))
                getActorState().post(AnimationPlayer.SceneEvent("interaction_response", this, 1))
            }
        }
    }

    override fun onCommandReset(c: Command) {
        // Runs between commands: it removes the fish and both glare attachments and resets their
        // slot transforms, so no golden glow leaks into the next animation.
        getSpineObject().setAttachment("fish", "")
        getSpineObject().setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, -1f, 0f, 0f, 0f, 0f))
        getSpineObject().setAttachment("glare", "")
        getSpineObject().setAttachment("glare_in_bucket", "")
        getSpineObject().setSlotColorTransform("glare", ColorTransformUtils.createTransform(0f), true)
        getSpineObject().setSlotColorTransform("glare_in_bucket", ColorTransformUtils.createTransform(0f))
        // Recomputes the actor's ground-lit colour for its current distance and applies it,
        // undoing any light that SuccessAnimation added.
        val transform = getSpineObject().requestColorTransform()
        getLandscapeView().getContext().computeColorTransform(transform, getMainActor().distanceMeters, "ground")
        getSpineObject().applyColorTransform()
        super.onCommandReset(c)
    }

    override fun onExit() {
        getActor().selectGait("walk")
        getActorState().removeActivity("fishing")
        // Clears the skeleton before the sounds are released.
        getGrandpa().setSkeleton(null)

        // Every sound loaded in initScene is disposed here.
        soundFloat.dispose()
        soundTwitch.dispose()
        soundEeh.dispose()
        soundDrinkingCola.dispose()
        soundFishBucket.dispose()
        soundCan.dispose()

        // Removed last, in case the scene ends mid-sleep, as happens when the time limit is hit
        // while he is asleep.
        getActorState().removeActivity("fishing_sleep")
    }

    /**
     * Pairs with registerEvents and removes this listener from the actor state.
     */
    override fun unregisterEvents() {
        getActorState().removeListener(this)
    }

    override fun onEvent(event: Any?) {
        // The cast assumes that only SceneEvents arrive, which holds because registerEvents
        // subscribes to "interaction_request" alone; any other type would throw here.
        handleEvent(event as AnimationPlayer.SceneEvent)
    }

    override fun registerEvents() {
        getActorState().addListener("interaction_request", this)
    }

    override fun initScene() {
        val actor = getActor()
        val gaitItem = GuideItem("fishing/summer")
        gaitItem.setTitle("fishing/summer/walk")
        // Tap and long-press walk curves scale with the actor: at scale 1 they are 19.2 and 12.3.
        gaitItem.setClickAction(Curve(getActor().getScale() * 19.2f))
        gaitItem.setLongClickAction(Curve(getActor().getScale() * 12.3f))
        actor.setCurrentGait(gaitItem)
        getActor().setTargetWalk(HomeAnimNames("fishing/summer/home_out", "fishing/summer/home_in"))

        soundFloat = getActorModel().getSoundPool().load("village/float.ogg")
        soundFloat.preload()

        soundFishBucket = getActorModel().getSoundPool().load("village/fish_bucket.ogg")
        soundFishBucket.preload()

        soundDrinkingCola = getActorModel().getSoundPool().load("village/drinking_cola.ogg")
        soundDrinkingCola.preload()

        soundCan = getActorModel().getSoundPool().load("village/can.ogg")
        soundCan.preload()

        soundTwitch = getActorModel().getSoundPool().load("village/fish_twitch_loop.ogg")
        soundTwitch.preload()

        soundEeh = getActorModel().getSoundPool().load("village/eeh.ogg")
        soundEeh.preload()

        // Active state, facing and the fishing activity are set before any command is queued.
        getGrandpa().setActive(true)
        getGrandpa().setDirection(2)
        getActorState().post(ActivityCommand("fishing"))

        // He walks out through the door on a fast, strict walk to position 18 only on a normal
        // start; flag 1 or the golden variant places him there at once.
        if (!hasFlag(1) && fishVariant != "goldenFish") {
            addCommand(WaitDoorCommand())
            addCommand(ScriptHuman.SpawnCommand())
            addCommand(NewHomeOutCommand())
            val goCommand = CommandGo(18)
            goCommand.setFast(true)
            goCommand.setStrict(true)
            addGoCommand(goCommand)
        } else {
            placeAt(18)
        }

        // The golden variant returns here, so it never queues StartFishingAnimation.
        if (fishVariant == "goldenFish") {
            addCommand(SuccessAnimation())
            return
        }
        // With flag 1 set the cast is skipped and he starts out already fishing.
        if (!hasFlag(1)) {
            addCommand(StartFishingAnimation())
        }
    }

    inner class SleepAnimation : PlayAnimationCommand("fishing/summer/sleep/default") {
        override fun getAnimationName(): String = "fishing/summer/sleep/default"
        override fun start() {
            // The snore plays each time a sleep round starts.
            getStateMachine().playByName("snore.ogg", volume = 2.0f)
            super.start()
        }
    }

    /**
     * One catch. It marks the fishing_success activity for its lifetime, picks a fish, plays
     * sounds on track events, and for a golden fish drives the glow in onUpdate.
     */
    inner class SuccessAnimation : Command() {
        override fun getAnimationName(): String = "fishingSuccess"

        override fun start() {
            getActorState().post(ActivityCommand("fishing_success"))
            val entry = getOwnerActor().setTrackAnimation(0, "fishing/summer/success")
            currentFishAttachment = fishNames.random(Random)
            // The twitch sound is loaded once in initScene and shared by every catch.
            val twitchSound = soundTwitch
            // Only events whose index is 5 trigger sounds; "float" and "water_catch" share the
            // float sound.
            entry.setListener { _, i, _, name ->
                if (i == 5) {
                    when (name) {
                        "snd" -> {
                            getStateMachine().play(twitchSound, volume = 2.0f)
                        }
                        "float" -> {
                            getStateMachine().play(soundFloat, volume = 2.0f)
                        }
                        "bucket" -> {
                            getStateMachine().play(soundFishBucket, volume = 4.0f)
                        }
                        "water_catch" -> {
                            getStateMachine().play(soundFloat, volume = 2.0f)
                        }
                    }
                }
            }
            // On the first catch of the golden variant the fish is forced to gold_fish and the
            // track jumps ahead to about 3.67 s.
            if (fishVariant == "goldenFish" && !goldenFishCaught) {
                currentFishAttachment = "gold_fish"
                goldenFishCaught = true
                // frame 110 at 30 frames per second
                entry.trackTime = 110 / 30f
            }
            getSpineObject().setAttachment("fish", currentFishAttachment)
            getSpineObject().setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, -1f, 0f, 0f, 0f, 0f))
            if (currentFishAttachment == "gold_fish") {
                getSpineObject().setAttachment("glare", "fx_0003_glare_1")
                getSpineObject().setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                getSpineObject().setAttachment("glare", "")
                getSpineObject().setAttachment("glare_in_bucket", "")
            }
        }

        /**
         * The glow work runs only for the golden fish, but the track advances every frame whatever
         * the fish.
         */
        override fun onUpdate(timeDelta: Float) {
            if (currentFishAttachment == "gold_fish") {
                val entry = checkNotNull(getAnimationActor().getTrackEntry(0))
                // About 7.63 s into the track the fish moves from the hand to the bucket. Before
                // that the fish slot and the hand glare glow, with the glare at 0.75 of the
                // pulsing alpha. After it, the fish in the hand is hidden and the bucket copy and
                // bucket glare glow instead.
                val t0 = 229 / 30f
                // Pulse that the fish and glare alpha follow.
                val pulse = ColorConverter.wave(getElapsedSeconds(), 60f, 0.5f)
                val transforms = ColorTransformUtils
                var colorFish = transforms.copy(getSpineObject().requestColorTransform())
                getLandscapeView().getContext().computeColorTransform(colorFish, getOwnerActor().distanceMeters, "light")
                colorFish = transforms.multiplyColor(colorFish, Color2(1f, 1f, 1f, pulse))
                val time = entry.trackTime
                if (time < t0) {
                    val colorGlare = transforms.multiplyColor(colorFish, Color2(1f, 1f, 1f, 0.75f))
                    getSpineObject().setSlotColorTransform("fish", colorFish, true)
                    getSpineObject().setSlotColorTransform("glare", colorGlare, true)
                    getSpineObject().setSlotColorTransform("glare_in_bucket", ColorTransformUtils.createTransform(0f))
                    getSpineObject().setSlotColorTransform("fish_in_bucket", ColorTransformUtils.createTransform(-1f))
                } else {
                    // k1 comes from the track time, the track duration and t0, and scales the
                    // bucket glare's alpha.
                    val k1 = MathUtils.inverseProgress(time, entry.trackDuration, t0)
                    val colorGlare = transforms.multiplyColor(colorFish, Color2(1f, 1f, 1f, k1 * 0.75f))
                    getSpineObject().setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, -1f, 0f, 0f, 0f, 0f))
                    getSpineObject().setSlotColorTransform("fish_in_bucket", colorFish, true)
                    getSpineObject().setSlotColorTransform("glare", ColorTransformUtils.createTransform(0f))
                    getSpineObject().setSlotColorTransform("glare_in_bucket", colorGlare, true)
                }

                if (!DebugFlags.lightingDisabled) {
                    // Warm light fades in from 6.4 s to about 14.97 s. It is added to the first
                    // three transform entries, weighted by alpha pulse×k2×0.5, so at full strength
                    // red rises 0.5, green 0.45 and blue 0.15.
                    val k2 = MathUtils.progress(192 / 30f, 449 / 30f, time)
                    val colorDelta = getSpineObject().requestColorTransform()
                    val colorLight = Color2(1f, 0.9f, 0.3f, pulse * k2 * 0.5f)
                    getLandscapeView().getContext().computeColorTransform(colorDelta, getOwnerActor().distanceMeters, "ground")
                    colorDelta[0] += colorLight.getComponents()[0] * colorLight.getComponents()[3]
                    colorDelta[1] += colorLight.getComponents()[1] * colorLight.getComponents()[3]
                    colorDelta[2] += colorLight.getComponents()[2] * colorLight.getComponents()[3]
                    getSpineObject().applyColorTransform()
                }
            }
            advanceTrack(0, timeDelta)
        }

        override fun onFinish() {
            // Ends the fishing_success activity that start posted.
            getActorState().removeActivity("fishing_success")
        }
    }

    /**
     * A trash catch: fail_cola always shows "cola", while the plain fail shows one of the three
     * trash items at random.
     */
    inner class FailAnimation(private val animationPath: String) : PlayAnimationCommand(animationPath) {
        override fun getAnimationName(): String = "fishingFail"

        override fun start() {
            super.start()
            val s = if (animationPath == "fishing/summer/fail_cola") "cola" else trashItems.random(Random)
            getSpineObject().setAttachment(garbageName, s)
            getTrack()?.setListener { _, i, _, name ->
                if (i != 5) return@setListener
                when (name) {
                    "float" -> getStateMachine().play(soundFloat, volume = 2.0f)
                    "water_catch" -> getStateMachine().play(soundFloat, volume = 2.0f)
                    "throw" -> getStateMachine().play(soundEeh, volume = 1.0f)
                    "ground_touch" -> {
                        // Only the can and the cola make a landing sound; the boot lands silently.
                        when (s) {
                            "banka" -> getStateMachine().play(soundCan, volume = 1.0f)
                            "cola" -> getStateMachine().play(soundCan, volume = 1.0f)
                        }
                    }
                    "drinking_cola" -> getStateMachine().play(soundDrinkingCola, volume = 2.0f)
                }
            }
        }

        override fun finish() {
            super.finish()
            // Clears the garbage attachment after the parent's finish, so the item doesn't stay on
            // screen.
            getSpineObject().setAttachment(garbageName, "")
        }
    }

    inner class StartFishingAnimation : NamedAnimationCommand("fishing/summer/start") {
        override fun getAnimationName(): String = "startFishing"

        override fun start() {
            setActorDirection(2)
            // The listener is registered before super.start so that it is in place when the track
            // entry begins, ready for its float event.
            setOnTrackStart { entry ->
                entry.setListener { _, i, _, name ->
                    if (i != 5) return@setListener
                    when (name) {
                        "float" -> {
                            getStateMachine().play(soundFloat, volume = 2.0f)
                        }
                    }
                }
            }
            super.start()
        }
    }

    inner class StopFishingAnimation : PlayAnimationCommand("fishing/summer/finish") {
        override fun getAnimationName(): String = "stopFishing"

        override fun start() {
            // He faces direction 2 (the facing set in initScene) for the reel-in, before
            // setupAnimations turns him to 1.
            setActorDirection(2)
            super.start()
        }
    }
}
