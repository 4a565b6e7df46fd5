/*
 * Defines the horse actor: its gaits, coat colours, graze and tail sound tracks, and the speed
 * rules that let the walk, run and pasture clips move it at a matching pace. Once loaded it runs a
 * HorseScript. When a script finishes, a restart is posted that starts a new one only if the horse
 * is not disposed and has no script. Each gait's track listener plays a random hoof sound on its
 * step events. The companion's arrays are read by index here and in HorseTransitions, so their
 * order matters.
 */
package app.horse

import math.MathUtils
import app.arena.ArenaActor
import app.arena.ArenaSoundPlayer
import app.arena.BaseArena
import app.command.Command
import app.ids.Random
import app.ui.item.GuideItem
import geometry.Point2
import script.Script
import landscape.spine.Curve
import util.Bounds
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import time.units.AnimationNames
import village.cattle.Cattle
import village.cattle.ScriptCattleTail

class Horse(arena:BaseArena): Cattle(arena) {
    private var colorIndex = 0
    private val sampleLimit = 9
    private var samples = arrayOf(Sample(0f, 0L), Sample(0f, 0L))

    init {
        name = "horse"
        prefix = "horse"
        label = "horse"
        slotNames = arrayOf("horse.skel")
        defaultSkinName = "grey"
        poseAnimation = "walk/default"
        // Two tracks, so a second clip can be layered over the main one.
        trackCount = 2
        scale = 0.124999985f
        isDirty = true
        walkSpeed = 120f
        // A step mover walks at its stride; the horse's is its walk speed, the pace its clips' speed rules ease to and from.
        stride = walkSpeed
        runSpeed = 0f
        turnSpeed = 0f
        head.animGrazeHeadEat = grazeSounds
        head.animGrazeHeadEatUp = grazeUpSounds
        // The run gait becomes gaitRun; canter and grot are only registered as extra gaits, each
        // with its own scale.
        val runGait = HorseAnimation("run")
        runGait.scale = 2f
        gaitRun = runGait
        val canterGait = HorseAnimation("canter")
        canterGait.scale = 10f
        registerGait(canterGait)
        val grotGait = HorseAnimation("grot")
        grotGait.scale = 2f
        registerGait(grotGait)
    }

    override fun onLoaded() {
        // Every load starts on the first coat, "grey", and tints the shadow slot with the arena's
        // backdrop colour.
        skin = coatColors[0]
        spine.setSlotColor4("shadow_horse", arena.backdropColor)

        val item = gaitWalk
        item.enabled = true
        // Both curve points are multiplied by projectorScale, so they follow the projector's size.
        item.clickAction = Curve(187.7f*projectorScale,593.1f*projectorScale)
        item.longClickAction = Curve(222f*projectorScale, 221.5f*projectorScale)

    }

    override fun onTapAction() {
        // Each tap moves one coat along and wraps by modulo: from grey, four taps give black,
        // white, brown, then grey again.
        colorIndex++;
        skin = coatColors[colorIndex%coatColors.size]
    }

    override fun onInitialized() {
        super.onInitialized()
        isHeadDown = false
    }

    override fun getAnimationSpeed(rawName: String): Float {
        var name = rawName;
        // Base walk pace scaled to the actor; with walkSpeed 120 and an effectiveScale of 0.5 this
        // is 60.
        val walkDefSpeed: Float = walkSpeed * effectiveScale
        if (name == "walk/end") {
            val walkTime: Float = MathUtils.segmentArea(Point2(.4f,walkSpeed),Point2(.825f,0f))
            // missing end animations fall back to the left, then the right variant
            val walkEndTime: String = if (spine.state.hasAnimation(name)) name else ("walk/end_left")
            val animName = if (spine.state.hasAnimation(walkEndTime)) walkEndTime else ("walk/end_right")
            val animationDistance1: Float = animationDistance((animName), walkDefSpeed, walkTime / walkSpeed)
            // The walk-end clip is set to run at three times the distance animationDistance
            // returns for the chosen clip.
            return (3f * animationDistance1)
        }
        if (name == "run/end") {
            val walkerReturnTime: Float = MathUtils.segmentArea(Point2(0.3f, 1f), Point2(0.82f, 0f))
            val walkerEndTime: String = if (spine.state.hasAnimation(name)) (name) else ("run/end_left")
            val animName2: String = if (spine.state.hasAnimation(walkerEndTime)) (walkerEndTime) else ("run/end_right")
            val animationDistance2: Float = animationDistance(animName2, runSpeed, walkerReturnTime)
            // The run end uses a factor of 1.6 and passes runSpeed rather than the scaled walk
            // pace.
            return (1.6f * animationDistance2)
        }
        // Every other clip keeps the Cattle speed.
        return super.getAnimationSpeed(name)
    }

    override fun createTailScript(): ScriptCattleTail? {
        val script: ScriptCattleTail = ScriptCattleTail()
        // The tail script plays the four "tracks/tail_" clips.
        script.tracks = tailSounds
        return script
    }

    override fun doScriptFinish(script: Script) {
        // The restart is posted instead of being run inside the finish callback.
        threadController.post { restartScript(this) }
    }

    override fun getMoveAnimationNames(): Set<String> {
        // Only the step clips, kicks and waving mane count as moving; the head-pinching clip
        // (index 2) stays still.
        return super.getMoveAnimationNames() +
            setOf(pastureAnims[0], pastureAnims[1], pastureAnims[3], pastureAnims[4])
    }

    fun runScriptWhenLoaded() {
        loadAsync {
            // Unlike restartScript, this path calls prepare on the new script before running it.
            startScript(this,it)
        }
    }

    override fun getSpeedForAnimation(animName: String, time: Float): Float {
        // Time is clamped to 0..1 first, so values outside the clip still give the start or end
        // speed.
        val timeVal = MathUtils.clamp(time, 0f, 1f)
        val defSpeed: Float = walkSpeed * effectiveScale
        if (animName == "run/end") {
            val speedMul = MathUtils.progress(timeVal, 0.3f, 0.82f)
            // Eases from runSpeed down to 0 along the fourth root of the progress, so most of the
            // slowing happens early.
            val speedCalculated = runSpeed + ((0f - runSpeed) * Math.pow(speedMul.toDouble(), 0.25).toFloat())
            return speedCalculated.toFloat()
        } else if (animName == "walk/start") {
            val speedMul2 = MathUtils.progress(timeVal, 0.125f, 0.6875f)
            // Rises from 0 to the scaled walk pace along a fourth root: a progress of 0.0625 gives
            // 0.5, half the pace.
            val speedCalculated2 = (defSpeed - 0f) * Math.pow(speedMul2.toDouble(), 0.25).toFloat() + 0f
            return speedCalculated2.toFloat()
        } else if (animName == "walk/end") {
            val speedMul3 = MathUtils.progress(timeVal, 0.4f, 0.825f)
            // Slows linearly from the walk pace to 0; at progress 0.5 it moves at half the pace.
            val speedCalculated3 = (defSpeed + ((0f - defSpeed) * speedMul3))
            return speedCalculated3.toFloat();
        }

        if (setOf(pastureAnims[0], pastureAnims[1]).contains(animName)) {
            // The two pasture step clips move at a quarter of the unscaled walkSpeed, 30 with
            // walkSpeed 120.
            return (0.25f * walkSpeed)
        } else if (animName == "run/from_walk") {
            val speedMul3 = timeVal * timeVal
            // Blends from walk to run pace by time squared: at time 0.5 it is a quarter of the way
            // there.
            val speedCalculated2 = (defSpeed + ((runSpeed - defSpeed) * speedMul3))
            return speedCalculated2.toFloat()
        }
        return super.getSpeedForAnimation(animName, time)
    }

    class Sample(speed: Float, timestamp: Long) {
        private var speed: Float = speed
        private var timestamp: Long = timestamp
    }

    inner class HorseAnimation(name:String): GuideItem(name) {
        init {
            // The callback builds a fresh track listener for each command the gait receives.
            callback = { item: Command -> createListener(item) }
        }

        private fun createListener(item: Command):GuideItem.TrackListener {
            return object : GuideItem.TrackListener() {
                override fun onLoopStart(walkTrack: SpineTrackEntry, loopCount: Int) {
                    // hoof sound on every "snd" event of track 5
                    walkTrack.setListener { _: SpineAnimationState, trackIndex: Int, _: SpineTrackEntry, name: String ->
                        if (trackIndex==5 && name=="snd") {
                            kotlin.random.Random.nextInt(7)
                            // A hoof clip is picked at random from hoofSounds and played as an
                            // ".ogg" file.
                            arenaSoundPlayer.playSound(Random.pick(hoofSounds) + ".ogg")
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val interval = Bounds(8.0f, 12.0f)
        private val hoofSounds = AnimationNames.buildNames("hoof_", 7, 1)
        private val coatColors = arrayOf("grey","black","white","brown")
        val grazeSounds = AnimationNames.buildNames("graze/tracks/head/eat_", 4, 1)
        private val grazeUpSounds = AnimationNames.buildNames("graze/tracks/head/eat_up_", 4, 1)
        private val tailSounds = AnimationNames.buildNames("tracks/tail_", 4, 1)
        /**
         * Indexes 0 and 1 are the step clips, 2 the head-pinching clip, 3 the kicks, 4 the mane;
         * callers use these positions.
         */
        val pastureAnims = arrayOf("pasture/default_1_step","pasture/default_2_step","pasture/default_head_pinching_grass","tracks/kicks","tracks/waving_mane")

        private fun restartScript(actor:Horse) {
            if (actor.isDisposed)
                // A disposed horse is never given a new script.
                return
            val script: Script? = actor.script
            // Only an idle horse gets a new script, so a second one is not stacked on a running
            // one.
            if (script == null) {
                actor.runScript(HorseScript())
            }
        }

        private fun startScript(actor:Horse, actor2:ArenaActor) {
            val script = HorseScript()
            script.prepare()
            actor.runScript(script)
        }
    }

}
