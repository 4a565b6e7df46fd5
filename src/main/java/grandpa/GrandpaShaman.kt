/*
 * Scripts grandpa's shaman scene, in which he carries a drum item named "buben", walks to a spot,
 * dances and then leaves. onInit loads the drum actor, and onStart loads the shaman sound and
 * queues the walk and animations. Each "snd" event during the dance plays that sound. onIdle
 * queues the finish sequence, and onDispose releases the sound and drops the item. The sound field
 * is set only in onStart and is used by playSoundEvent and onDispose.
 */
package grandpa

import geometry.Point2
import audio.AudioHandle
import actor.command.DelayAction
import actor.command.ScriptedWalk
import actor.command.WaitDoorCommand
import app.arena.AnimationPlayer
import app.arena.ArenaActor
import app.arena.EndAction
import app.command.PlayAnimationCommand
import rs.core.MpLogger
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaShaman : GrandpaScene2("grandpa_shaman"), AnimationPlayer.EventListener {
    private lateinit var sound: AudioHandle
    private val animations = arrayOf(
        "schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump"
    )

    companion object {
        // Offset passed to placeItem for every drum placement, 25 units up on the y axis.
        private val BUBEN_OFFSET = Point2(0f, -25f)
        // Used only when MpLogger.rd is false, so the dance track starts at frame 60 at 30 fps
        // rather than from its start.
        private fun setTrackFps(track: SpineTrackEntry) {
            track.trackTime = SpineTrackEntry.frameToTime(60, 30f)
        }
    }

    override fun isEnabled(): Boolean {
        // Both must hold: at least one fixture exists and the context is not "winter".
        return !worldContext.context.fixtures.isEmpty() && this.contextName != "winter"
    }

    override fun onIdle() {
        addCommand(PlayAnimationCommand("schaman/finish"))
        // The callback moves the drum to item slot 2 after the finish animation is queued and
        // before the delay.
        addCallback { startBubenAnimation() }
        addCommand(DelayAction(2))
        addCommand(WaitDoorCommand())
        addCommand(buildCommand())
        addCommand(EndAction())
    }

    override fun onInit() {
        super.onInit()
        val buben = ArenaActor(this.sceneContext)
        buben.visible = false
        buben.name = "buben"
        buben.prefix = "grandpa"
        buben.label = "grandpa"
        buben.setSlotNames(arrayOf("buben.skel"))
        buben.poseAnimation = "animation"
        buben.scale = 1f
        buben.load { callback -> addBubenToWorld(buben, callback) }
    }

    private fun addBubenToWorld(buben: ArenaActor, callback: ArenaActor) {
        // Skips adding the drum while the actor model is pending, so it is attached only when the
        // model is ready.
        if (!this.actorModel.pending) {
            this.actorModel.getContainer().addChild(buben)
        }
    }

    override fun onDispose() {
        this.animationEvents.detach(this)
        this.human.removeItem("buben")
        this.sound.release()
    }

    override fun onStart() {
        val logger = this.actorModel.audioService
        val soundHandle = logger.loadAudio("village/shaman.ogg")
        soundHandle.prepare()
        this.sound = soundHandle
        setActorDirection(2)
        showBuben(1)
        // Target is taken within 50 of the navigator. Without flag 1 grandpa steps aside and walks
        // there, otherwise he is placed there directly.
        val destination = Point2(this.navigator.within(50).toPoint())
        if (!hasFlag(1)) {
            stepAside()
            addCommand(ScriptedWalk(destination))
        } else {
            placeAtWorld(destination)
        }
        val logger2 = MpLogger
        // When rd is set, both the start and idle steps are skipped and the dance plays from its
        // first frame.
        if (!logger2.rd) {
            addCommand(PlayAnimationCommand("schaman/start"))
            addCommand(PlayAnimationCommand("schaman/idle"))
        }
        val dance = PlayAnimationCommand("schaman/dance")
        if (!logger2.rd) {
            dance.setOnStart { track -> setTrackFps(track) }
        }
        dance.setOnEvent { eventName -> playSoundEvent(eventName) }
        addCommand(dance)
        if (this.mood.isActive()) {
            addCommand(PlayAnimationCommand("schaman/idle"))
        }
    }

    private fun playSoundEvent(name: String) {
        if (name == "snd") {
            this.soundPlayer.playSoundObject(this.sound)
        }
    }

    private fun startBubenAnimation() {
        showBuben(2)
    }

    private fun showBuben(id: Int) {
        // Clears the carry slot first so only one drum placement exists at a time.
        this.human.clearCarryItemSlot()
        this.human.placeItem(id, 1, "buben", null, 0f, 1f, BUBEN_OFFSET)
    }

    override fun resolveWalkAnim(animationName: String, nullableName: Boolean): String? {
        // Names outside the animations array go to the base rule. Listed ones give "rotation/0"
        // when nullableName is true and null otherwise.
        if ((animationName !in this.animations)) {
            return super.resolveWalkAnim(animationName, nullableName)
        }
        if (nullableName) {
            return "rotation/0"
        }
        return null
    }

    override fun onEvent(event: Any?) {
    }
}
