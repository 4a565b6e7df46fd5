package app.cow

import app.arena.ActivityResult
import app.arena.BaseArena
import app.arena.ScriptArenaActor
import app.command.Command
import app.command.PoseCommand
import village.cattle.Cattle
import village.cattle.CattleTailScript
import pose.Pose
import time.units.AnimationNames
import rs.core.MpLogger
import village.SeasonChecks
import landscape.spine.Curve
import kotlin.random.Random

class Cow(
    arena: BaseArena
): Cattle(arena) {

    private var sleeping: Boolean = false
    private var grazing: Boolean = false

    private var tailRequested = false

    init {
        setName("cow")
        setPrefix("cow")
        setLabel("cow")

        setSlotNames(arrayOf("cow.skel"))
        setPoseAnimation("walk/default")
        setDefaultSkinName("black")
        setFlipMode(2)
        // A scale just under 1/8.
        setScale(0.124999985f)

        setDirtyFlag(true)
        setStride(60f)

        getGrazeController().setEatTracks(eatTracks)
        getGrazeController().setEatUpTracks(eatUpTracks)
    }

    override fun onTapAction() {
        getSoundPlayer().play(fartSounds.random(Random), volume = 2f)
    }


    override fun onLoaded() {
        setSkin("black")
        val lightColor = getLight().getColor()
        getSpineObject().setSlotColor4("shadow", lightColor)

        if (!isSilent()) {
            val data = getSpineObject().getStateData()
            // The numbers 25 and 60 mark where the "snd" event fires in each moo animation; silent
            // cows get no event, so MooAction stays quiet.
            data.addEvent("idle/moo_1", 25, "snd")
            data.addEvent("idle/moo_2_big", 60, "snd")
        }
        val gait = getGait()
        gait.setEnabled(true)
        // Step sizes are in skeleton units times world scale, so the gait matches the drawn size
        // of the cow.
        gait.setStepOffsets(Curve(getWorldScale() * 79.8f, getWorldScale() * 153f))
        gait.setStepLengths(Curve(getWorldScale() * 185f))
    }

    override fun createPose(pose: Pose): Command {
        return PoseCommand()
    }

    override fun createTailScript(): CattleTailScript {
        return ScriptCowTail()
    }

    override fun isRenderableFlag(): Boolean {
        // Returns the grazing flag, which this class never sets, so it stays false.
        return grazing
    }

    override fun canHandleRequest(request: String): Boolean {
        val s = script
        if (s is ScriptArenaActor) {
            // Only a script that returns ACCEPT counts; any other result, or a script of another
            // type, declines.
            return s.handleRequest(request) == ActivityResult.ACCEPT
        }
        return false
    }

    override fun isPlayableFlag(): Boolean {
        // Returns the sleeping flag, which this class never sets, so it stays false.
        return sleeping
    }

    override fun onInitialized() {
        setHeadDown(false)
        // A tail is requested half the time, and always when MpLogger.rd is set.
        setTailRequested(Random.nextFloat() < 0.5 || MpLogger.rd)
    }


    val tailScript: ScriptCowTail
        get() = getCurrentTailScript() as ScriptCowTail

    val inHiddenView: Boolean
        get() = SeasonChecks.isGreenSeason(landscape.getContext()) || MpLogger.rd

    fun getTailRequested(): Boolean {
        return tailRequested
    }

    val leftEdgeX: Float
        get() {
            val bounds = cameraTransform.getPlane(2).getPosition().getCoords()
            // 120 units to the left of plane 2's x position.
            return bounds[0] - 20f * 6f
        }

    fun scheduleWalk() {
        load {
            val wander = CowWander()
            wander.walkAway()
            runScript(wander)
        }
    }

    fun setTailRequested(value: Boolean) {
        // The animation updates only when the value actually changes, so repeated calls do
        // nothing.
        if (this.tailRequested != value) {
            this.tailRequested = value
            (getCurrentTailScript() as ScriptCowTail?)?.updateAnimation()
        }
    }

    override fun resetState() {
        super.resetState()
        // A reset always clears the tail request, which redraws the tail if it was set.
        setTailRequested(false)
    }

    companion object {
        private val colors = arrayOf("black", "brown", "red")
        val mooNames = arrayOf("moo-01", "moo-03", "moo-04")
        val mooName = "moo-02"
        /**
         * create("village/fart_", 6, 1) gives six sound names; the last two numbers are the count
         * and the start index.
         */
        private val  fartSounds = AnimationNames.create("village/fart_", 6, 1)
        val tailTracks = AnimationNames.create("tracks/tail_", 8, 1)
        val fliesTracks = AnimationNames.create("tracks/flies_", 3, 1)
        val fliesStartTrack = "tracks/flies_start"
        val fliesEndTrack = "tracks/flies_end"
        val eatTracks = AnimationNames.create("graze/tracks/head/eat_", 4, 1)
        private val eatUpTracks = AnimationNames.create("graze/tracks/head/eat_up_", 5, 1)
    }
}
