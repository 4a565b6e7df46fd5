/*
 * Sets up a cow on top of the generic cattle actor. The init block and onLoaded set its names,
 * skeleton, pose, skin, scale, stride, shadow tint, moo sound events and walking-gait click
 * curves. Tail state lives in tailRequested and only changes through setTailRequested, which
 * pushes each change to the CowAnimator tail script. The companion object holds the sound and
 * track name lists that MooAction, CowUfoAbduction and the head animations read.
 */
package app.cow

import app.arena.ActivityResult
import app.arena.BaseArena
import app.arena.ScriptArenaActor
import app.command.Command
import app.command.CallbackCommand
import village.cattle.Cattle
import village.cattle.ScriptCattleTail
import animal.CatPose
import time.units.AnimationNames
import rs.core.MpLogger
import village.SeasonChecks
import landscape.spine.Curve
import kotlin.random.Random
import geometry.Vector3
import landscape.spine.SpineActor

class Cow(
    arena: BaseArena
): Cattle(arena) {

    private var sleeping: Boolean = false
    private var grazing: Boolean = false

    /**
     * Only changed through setTailRequested, so every real change also refreshes the tail
     * animator.
     */
    private var tailRequested = false

    init {
        name = "cow"
        prefix = "cow"
        label = "cow"

        slotNames = arrayOf("cow.skel")
        poseAnimation = "walk/default"
        defaultSkinName = "black"
        flipMode = 2
        scale = 0.124999985f

        isDirty = true
        stride = 60f

        // The head takes its graze eat and eat-up track lists from the companion arrays, so both
        // are set before the cow is loaded.
        head.animGrazeHeadEat = eatTracks
        head.animGrazeHeadEatUp = eatUpTracks
    }

    override fun onTapAction() {
        // Each tap plays one fart sound picked at random from the companion list, at volume 2.
        arenaSoundPlayer.playSound(fartSounds.random(Random), volume = 2f)
    }


    override fun onLoaded() {
        skin = "black"
        // The shadow slot is tinted with the arena's backdrop color.
        val lightColor = arena.backdropColor
        spine.setSlotColor4("shadow", lightColor)

        // A silent cow gets no moo events. Otherwise each moo animation gets a "snd" event, which
        // MooAction listens for to play the matching moo sound.
        if (!isSilent()) {
            val data = spine.stateData
            data.addEvent("idle/moo_1", 25, "snd")
            data.addEvent("idle/moo_2_big", 60, "snd")
        }
        val gait = gaitWalk
        gait.enabled = true
        // Click curves are multiplied by projectorScale, so they grow and shrink with the
        // projection.
        gait.clickAction = Curve(projectorScale * 79.8f, projectorScale * 153f)
        gait.longClickAction = Curve(projectorScale * 185f)
    }

    override fun createPose(pose: CatPose): Command {
        // Every pose gets the same empty callback command, so poses add no behaviour for the cow.
        return CallbackCommand { }
    }

    override fun createTailScript(): ScriptCattleTail {
        return CowAnimator()
    }

    override fun isRenderableFlag(): Boolean {
        return grazing
    }

    override fun canHandleRequest(request: String): Boolean {
        val s = script
        if (s is ScriptArenaActor) {
            // A request is accepted only when the running script is a ScriptArenaActor that
            // resolves it to ACCEPT. With any other script, or none, the cow refuses.
            return s.resolveActivity(request) == ActivityResult.ACCEPT
        }
        return false
    }

    override fun isPlayableFlag(): Boolean {
        return sleeping
    }

    override fun onInitialized() {
        super.onInitialized()
        isHeadDown = false
        // The tail is requested with a 50% chance, or always while MpLogger.rd is true.
        setTailRequested(Random.nextFloat() < 0.5 || MpLogger.rd)
    }


    /**
     * Casts tailScript; this holds because createTailScript always returns a CowAnimator.
     */
    val tailAnimator: CowAnimator
        get() = tailScript as CowAnimator

    /**
     * True in the green season, or whenever MpLogger.rd is set.
     */
    val inHiddenView: Boolean
        get() = SeasonChecks.isGreenSeason(context) || MpLogger.rd

    fun getTailRequested(): Boolean {
        return tailRequested
    }

    /** X of the cow's home, node 2 of its walk graph. */
    val homeX: Float
        get() = cameraTransform.getNode(2).position.values[0]

    /**
     * Lies 120 units (20 × 6) left of node 2's X. For example, a node X of 500 gives 380.
     */
    val leftEdgeX: Float
        get() {
            val bounds = cameraTransform.getNode(2).position.values
            return bounds[0] - 20f * 6f
        }

    /** Where the cow appears in the arena: the arena's spawn point. */
    val spawnPoint: Vector3
        get() = landscapeInfos.spawnpoint

    private var skateFlag = false

    /** Set while the cow wears skates; the ice skating scene clears it when they come off. */
    fun setSkateFlag(value: Boolean) {
        skateFlag = value
    }

    /** The walk's end animation for the given leading leg, which leaves the cow standing idle. */
    fun idleAnimation(leg: Int): String = buildAnimationName("end" + SpineActor.legSuffix(leg))

    fun scheduleWalk() {
        // Builds a CowWander, tells it to walk away and runs it, all inside the loadAsync block.
        loadAsync {
            val wander = CowWander()
            wander.walkAway()
            runScript(wander)
        }
    }

    fun setTailRequested(value: Boolean) {
        // The comparison means repeated calls with the same value don't touch the animator. The
        // nullable cast skips the update while no tail script exists yet.
        if (this.tailRequested != value) {
            this.tailRequested = value
            (tailScript as CowAnimator?)?.updateAnimation()
        }
    }

    override fun resetState() {
        super.resetState()
        // A reset always ends with the tail request cleared.
        setTailRequested(false)
    }

    companion object {
        private val colors = arrayOf("black", "brown", "red")
        /**
         * mooNames are the random picks for the small moo. mooName is the single sound used for
         * the big moo.
         */
        val mooNames = arrayOf("moo-01", "moo-03", "moo-04")
        val mooName = "moo-02"
        private val  fartSounds = AnimationNames.buildNames("village/fart_", 6, 1)
        val tailTracks = AnimationNames.buildNames("tracks/tail_", 8, 1)
        val fliesTracks = AnimationNames.buildNames("tracks/flies_", 3, 1)
        val fliesStartTrack = "tracks/flies_start"
        val fliesEndTrack = "tracks/flies_end"
        val eatTracks = AnimationNames.buildNames("graze/tracks/head/eat_", 4, 1)
        private val eatUpTracks = AnimationNames.buildNames("graze/tracks/head/eat_up_", 5, 1)
    }
}
