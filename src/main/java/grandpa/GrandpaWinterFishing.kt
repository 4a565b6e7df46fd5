/*
 * Runs a grandpa actor's winter ice-fishing scene as a queue of animation commands. initScene
 * loads and prepares five sounds, starts the "fishing" activity, and either moves the actor
 * straight into place or queues an opening sequence. After that, each onIdle call picks the next
 * command at random (idle, sleep, a failed catch or a success) until the time limit queues the
 * ending. A cat's "interaction_request" event sets interactionReceived, which keeps the sleep
 * going one more round. The inner command classes attach props, play sounds on Spine track events
 * and tint a gold fish. onExit frees the sounds.
 */
package grandpa

import geometry.Color2
import geometry.Point2
import math.MathUtils
import sound.AudioHandle
import app.arena.AnimationPlayer
import app.arena.ArenaActor
import app.arena.EndAction
import app.cat.CatFishing
import app.command.Command
import app.command.PlayAnimationCommand
import app.village.human.TurnCommand
import actor.command.DelayAction
import actor.command.WaitDoorCommand
import color.ColorConverter
import color.ColorTransformUtils
import kotlin.random.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaWinterFishing: GrandpaScene2("grandpa_winter_fishing"), AnimationPlayer.EventListener {
	private lateinit var soundFloat: AudioHandle
	private lateinit var soundFishBucket: AudioHandle
	private lateinit var soundDrinkingCola: AudioHandle
	private lateinit var soundCan: AudioHandle
	private lateinit var soundThrow: AudioHandle
	/**
	 * Set by onInteractionRequest and cleared by onIdle, so one cat request buys exactly one extra
	 * SleepAnimation.
	 */
	private var interactionReceived = false
	/**
	 * Written when a success animation starts and read on every update3 to decide whether the gold
	 * glow runs.
	 */
	private var fishType: String = ""
	override fun getBlendTime(cur: String, next: String): Float {
		// These four animations cut in with no blend time; every other pair uses the parent's
		// blend time.
		return if ((listOf("fishing/winter/start", "fishing/winter/success", "fishing/winter/fail", "fishing/winter/fail_cola").contains(next))) 0f else super.getBlendTime(cur, next)
	}

	override fun isNonRotationAnim(baseAnim: String): Boolean {
		return false
	}

	override fun isIdle(): Boolean {
		// Without a world context the scene never reports idle; otherwise only the "winter"
		// context does.
		if (this.getWorldContext().isEmpty()) return false
		return this.getContextName() == "winter"
	}

	override fun onIdle() {
		// Fishing time is over: play the finishing sequence
		if (this.getElapsedSeconds() > GrandpaFishingScene.getFishingTimeLimit()) {
			this.getActorState().setTag("fishing")
			this.addInitialActions()
			return
		}
		if (this.getActorState().hasTag("fishing_sleep")) {
			// After the cat has sent an interaction the sleep goes on for one more round; otherwise
			// each idle tick has a 20% chance to wake.
			if (this.interactionReceived || Random.nextFloat() < 0.8f) {
				this.interactionReceived = false
				this.addCommand(SleepAnimation())
				return
			}
			// There is no return here, so a wake-up falls through and picks a fresh action on the
			// same call.
			this.finishSleep()
		}
		// Worked odds per non-sleeping call: idle 0.5, sleep 0.5×0.3=0.15, fail 0.5×0.7×0.3=0.105
		// (cola 0.0315, plain 0.0735), success 0.5×0.7×0.7=0.245.
		if (Random.nextFloat() < 0.5f) {
			this.addCommand(ActionAnimation("fishing/winter/idle"))
			return
		}
		if (Random.nextFloat() < 0.3f) {
			this.startSleep()
			return
		}
		if (Random.nextFloat() < 0.3f) {
			if (Random.nextFloat() < 0.3f) {
				this.addCommand(FailAnimation("fishing/winter/fail_cola"))
			} else {
				this.addCommand(FailAnimation("fishing/winter/fail"))
			}
		} else {
			this.addCommand(ActionAnimation("fishing/winter/success"))
		}
	}

	fun onInteractionRequest(event: AnimationPlayer.SceneEvent) {
		if (event.getType() != "interaction_request") return
		// A request without a sender throws IllegalStateException, while a sender that is not a
		// CatFishing is ignored.
		val sender = event.getSender() ?: error("Required value was null.")
		if (sender !is CatFishing) return
		this.interactionReceived = true
		// The flag is already set when this check runs, so a request that arrives while awake
		// throws but still leaves interactionReceived true.
		check(this.getActorState().hasTag("fishing_sleep"))
		this.getActorState().play(AnimationPlayer.SceneEvent("interaction_response", this, 1))
	}

	override fun onInit() {
		super.onInit()
		// The bucket actor starts hidden and is only added to the stage from the asynchronous load
		// callback.
		val bucket = ArenaActor(this.getArena())
		bucket.setVisible(false)
		bucket.setName("bucket")
		bucket.setPrefix("grandpa")
		bucket.setLabel("grandpa")
		bucket.setSlotNames(arrayOf("bucket.skel"))
		bucket.setPoseAnimation("animation")
		bucket.setScale(1f)
		bucket.load { _ -> this.addBucketToStage(bucket) }
	}

	override fun onCommandReset(v: Command) {
		// Clearing these attachments before the parent reset stops a garbage item, fish or glare
		// from an interrupted command staying visible.
		this.getSpineObject().setAttachment("garbage", "")
		this.getSpineObject().setAttachment("fish", "")
		this.getSpineObject().setAttachment("fx_0003_glare_3", "")
		super.onCommandReset(v)
	}

	override fun onExit() {
		// The lateinit sounds are set only in initScene, so calling onExit before initScene throws
		// UninitializedPropertyAccessException.
		this.getVillageHuman().removeItem("bucket")
		this.soundFloat.dispose()
		this.soundDrinkingCola.dispose()
		this.soundFishBucket.dispose()
		this.soundCan.dispose()
		this.soundThrow.dispose()
	}

	override fun unregisterEvents() {
		this.getActorState().removeListener(this)
	}

	override fun onEvent(value: Any?) {
		// Any value that is not a SceneEvent fails this cast with ClassCastException.
		this.onInteractionRequest(value as AnimationPlayer.SceneEvent)
	}

	override fun registerEvents() {
		// Only "interaction_request" is subscribed, and unregisterEvents removes this same
		// listener.
		this.getActorState().addListener("interaction_request", this)
	}

	override fun initScene() {
		// Each sound is prepared once here and reused by the commands' event handlers until onExit
		// disposes it.
		this.soundFloat = this.getActorModel().getAudio().loadAudio("village/float.ogg").also {
			it.prepare()
		}
		this.soundFishBucket = this.getActorModel().getAudio().loadAudio("village/fish_bucket.ogg").also {
			it.prepare()
		}
		this.soundDrinkingCola = this.getActorModel().getAudio().loadAudio("village/drinking_cola.ogg").also {
			it.prepare()
		}
		this.soundCan = this.getActorModel().getAudio().loadAudio("village/can.ogg").also {
			it.prepare()
		}
		this.soundThrow = this.getActorModel().getAudio().loadAudio("village/eeh.ogg").also {
			it.prepare()
		}
		this.getActorState().play(ActivityCommand("fishing"))
		// With flag 1 the opening is skipped: the actor moves to 40 and faces direction 1.
		// Otherwise the bucket is attached at offset (0, -40), and ActionAnimation removes it
		// again when "fishing/winter/start" begins.
		if (this.hasFlag(1)) {
			this.moveTo(40)
			this.setActorDirection(1)
		} else {
			this.getHuman().attachProp(2, 2, "bucket", null, 0f, 1f, Point2(0f, -40f))
			this.addPoseCommand()
			this.addCommand(DelayAction(40))
			this.addCommand(TurnCommand(1))
			this.addCommand(ActionAnimation("fishing/winter/start"))
			this.addCommand(ActionAnimation("fishing/winter/drill_hole"))
			this.addCommand(ActionAnimation("fishing/winter/start_2"))
		}
	}

	/**
	 * Ending order: finish animation, a walk to node 2, wait for the door, then the scene's wait
	 * command before EndAction.
	 */
	private fun addInitialActions() {
		// The "finish" animation also reattaches the bucket prop through
		// ActionAnimation.shakeBucket on each update.
		this.addCommand(ActionAnimation("fishing/winter/finish"))
		this.addCommand(DelayAction(2))
		this.addCommand(WaitDoorCommand())
		this.addCommand(this.createWaitCommand())
		this.addCommand(EndAction())
	}

	private fun finishSleep() {
		// startSleep and finishSleep pair the "fishing_sleep" activity with its start and finish
		// animations, so the hasTag check in onIdle tracks the sleep state.
		this.getActorState().removeActivity("fishing_sleep")
		this.playAnimation("fishing/winter/sleep/finish")
	}

	private fun addBucketToStage(bucket: ArenaActor) {
		// The load callback can fire after the model is disposed, so the bucket is added only
		// while the model is alive.
		if (!this.getActorModel().isDisposed) this.getActorModel().getRootContainer().addChild(bucket)
	}

	private fun startSleep() {
		this.getActorState().play(ActivityCommand("fishing_sleep"))
		this.playAnimation("fishing/winter/sleep/start")
	}

	inner class SleepAnimation(): PlayAnimationCommand("fishing/winter/sleep/default") {
		private val animationName = "fishing/winter/sleep/default"

		override fun start() {
			// The snore plays before the animation on every start, so each extra sleep round
			// snores again.
			this@GrandpaWinterFishing.getSoundPlayer().playSound("snore.ogg")
			super.start()
		}

		override fun getName3(): String {
			return this.animationName
		}
	}

	inner class FailAnimation(private val animationName: String): PlayAnimationCommand(animationName) {
		private val eventName = "fishingFail"

		override fun start() {
			super.start()
			// A non-cola fail picks a random trash item, and random() on an empty list throws
			// NoSuchElementException.
			val item = if (animationName == "fishing/winter/fail_cola") "cola" else GrandpaFishingScene.getTrashItems().random(Random)
			this@GrandpaWinterFishing.getSpineObject().setAttachment("garbage", item)
			val track = this.getTrack()
			// With no track entry no listener is attached, so this fail plays without sounds.
			if (track != null) track.setListener { state, trackIndex, entry, eventName ->
				this@FailAnimation.handleFailEvent(item, state, trackIndex, entry, eventName)
			}
		}

		private fun handleFailEvent(item: String, state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
			// Track 5 events map to float, drinking and throw sounds. Any event on track 2 plays
			// the can sound, but only when the item is "banka" or "cola".
			if (trackIndex == 5) when (eventName) {
				"water_catch" -> {
					this@GrandpaWinterFishing.getSoundPlayer().playHandle(this@GrandpaWinterFishing.soundFloat, volume = 2f)
				}

				"drinking_cola" -> {
					this@GrandpaWinterFishing.getSoundPlayer().playHandle(this@GrandpaWinterFishing.soundDrinkingCola, volume = 2f)
				}

				"throw" -> {
					this@GrandpaWinterFishing.getSoundPlayer().playHandle(this@GrandpaWinterFishing.soundThrow, volume = 1f)
				}
			}
			if ((trackIndex == 2) && (item == "banka" || item == "cola")) {
				this@GrandpaWinterFishing.getSoundPlayer().playHandle(this@GrandpaWinterFishing.soundCan, volume = 1f)
			}
		}

		override fun getName3(): String {
			return this.eventName
		}
	}

	inner class ActionAnimation(private val animationName: String): Command() {
		/**
		 * For example, "fishing/winter/idle" gives the name "action(fishing/winter/idle)".
		 */
		private val actionName = "action(" + this.animationName + ")"

		override fun start() {
			// Plays once on track 0, without looping, and throws if the tracker returns no entry.
			val animation = this@GrandpaWinterFishing.getTracker().playOnTrack(0, this.animationName, false) ?: error("Required value was null.")
			if (this.animationName == "fishing/winter/start") {
				this@GrandpaWinterFishing.getHuman().removeItem("bucket")
			} else if (this.animationName == "fishing/winter/success") {
				this@GrandpaWinterFishing.fishType = GrandpaFishingScene.getFishNames().random(Random)
				// A new twitch-loop handle is loaded for each success and played only on the "snd"
				// event on track 5.
				val handle = this@GrandpaWinterFishing.getActorModel().getAudio().loadAudio("village/fish_twitch_loop.ogg").also {
					it.prepare()
				}
				animation.setListener { state, trackIndex, entry, name ->
					this@ActionAnimation.handleAnimationEvent(handle, state, trackIndex, entry, name)
				}
				this@GrandpaWinterFishing.getSpineObject().setAttachment("fish", this@GrandpaWinterFishing.fishType)
				// The last fish in the list gets an extra glare
				if (this@GrandpaWinterFishing.fishType == GrandpaFishingScene.getFishNames().last()) {
					this@GrandpaWinterFishing.getSpineObject().setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
				}
			}
		}

		private fun handleAnimationEvent(sound: AudioHandle, state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String) {
			if (trackIndex == 5) when (name) {
				"water_catch" -> {
					this@GrandpaWinterFishing.getSoundPlayer().playHandle(this@GrandpaWinterFishing.soundFloat, volume = 2f)
				}

				"bucket" -> {
					this@GrandpaWinterFishing.getSoundPlayer().playHandle(this@GrandpaWinterFishing.soundFishBucket, volume = 4f)
				}

				"snd" -> {
					this@GrandpaWinterFishing.getSoundPlayer().playHandle(sound, volume = 2f)
				}
			}
		}

		private fun shakeBucket() {
			if (this.animationName == "fishing/winter/finish") {
				this@GrandpaWinterFishing.getHuman().attachProp(2, 2, "bucket", null, 0f, 1f, Point2(0f, -40f))
			}
		}

		override fun update3(dt: Float) {
			if (this.animationName == "fishing/winter/success") {
				// A caught gold fish is tinted by the light and makes the whole figure glow
				if (this@GrandpaWinterFishing.fishType == "gold_fish") {
					// 185/30 ≈ 6.17 s of track time, after which the fish and glare slot colours
					// are no longer updated.
					val animationLength = 185f / 30f
					val entry = this@GrandpaWinterFishing.getArenaActor().trackAt(0) ?: error("Required value was null.")
					val intensity = ColorConverter.interpolate(this@GrandpaWinterFishing.getElapsedSeconds(), 60f, 0.5f)
					val baseColor = ColorTransformUtils.copy(this@GrandpaWinterFishing.getSpineObject().requestColorTransform())
					this@GrandpaWinterFishing.getLandscapeView().getContext().applyTint(baseColor, this.getScript().getDistanceMeters(), "light")
					val fishColor = ColorTransformUtils.multiply(baseColor, Color2(1.0f, 1.0f, 1.0f, intensity))
					val time = entry.getTrackTime()
					if (time < animationLength) {
						// The glare uses the fish colour with its alpha scaled by 0.75.
						val glareColor = ColorTransformUtils.multiply(fishColor, Color2(1.0f, 1.0f, 1.0f, 0.75f))
						this@GrandpaWinterFishing.getSpineObject().setSlotColorTransform("fish", fishColor, true)
						this@GrandpaWinterFishing.getSpineObject().setSlotColorTransform("fx_0003_glare_3", glareColor, true)
					}
					val startTime = 64f / 30f
					val endTime = 213f / 30f
					// The gold glow ramps over track time from 64/30 ≈ 2.13 s to 213/30 = 7.1 s.
					// At the midpoint of ≈ 4.62 s the step is 0.5, so with intensity 1 the gold
					// alpha is 1×0.5×0.5 = 0.25.
					val goldIntensity = MathUtils.smoothStep(startTime, endTime, time)
					val finalColor = this@GrandpaWinterFishing.getSpineObject().requestColorTransform()
					val goldColor = Color2(1.0f, 0.9f, 0.3f, intensity * goldIntensity * 0.5f)
					this@GrandpaWinterFishing.getLandscapeView().getContext().applyTint(finalColor, this.getScript().getDistanceMeters(), "ground")
					// The gold RGB, scaled by its alpha, is added to the ground-tinted transform.
					// At full glow (alpha 0.5) this adds 0.5, 0.45 and 0.15 to the three colour
					// channels.
					finalColor[0] += goldColor.values()[0] * goldColor.values()[3]
					finalColor[1] += goldColor.values()[1] * goldColor.values()[3]
					finalColor[2] += goldColor.values()[2] * goldColor.values()[3]
					this@GrandpaWinterFishing.getSpineObject().applyColorTransform()
				}
			}
			// Runs on every update, but shakeBucket acts only for the "finish" animation.
			runAfter(0, dt, this::shakeBucket)
		}

		override fun getName3(): String {
			return this.actionName
		}
	}


	companion object {
	}
}
