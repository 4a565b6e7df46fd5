/*
 * A UFO actor that runs on a timer. Each wait of 2 to 10 minutes of scaled time leads to
 * tryAbduction, which either plays an idle or spin script or waits again. doScriptFinish restarts
 * the cycle, or sends the UFO away with LeaveScript while the cat sits. The scenarios position it,
 * set its height bone through applyHeight and build animation names through buildAnimationName.
 */
package app.abduction

import app.arena.ArenaActor
import app.cat.Cat
import debug.DebugFlags
import util.DirectionUtils
import geometry.Point2
import kotlin.random.Random
import kotlin.random.nextLong
import rs.core.event.EventListener
import script.DelayScript
import script.Script
import time.units.AnimationNames
import random.RandomUtil
import village.VillageArena

class Ufo(arena: VillageArena) : ArenaActor(arena) {
    private val villageArena: VillageArena = arena

    init {
        poseAnimation = flyAnimations[0]
        defaultSkinName = "red"
        name = "ufo"
        prefix = "ufo"
        label = "ufo"
        slotNames = arrayOf("ufo.skel")
        flipMode = 2
        scale = 0.8f
        // With scale 0.8 this is -88.
        worldY = -110f * this.scale
    }

    /**
     * Ignores scripts whose isFinished() is true; any other finish signal from a wait leads to
     * tryAbduction.
     */
    private val scriptListener: EventListener<Script> = object : EventListener<Script> {
        override fun onEvent(value: Script) {
            if (value.isFinished()) {
                return
            }
            tryAbduction()
        }
    }

    companion object {
        private val delayRange = LongRange(120000L, 600000L)
        val flyAnimations: Array<String> = AnimationNames.buildNames("fly/default_", 2, 1)
        private val bodyLayerNames = arrayOf("cap1", "body_bg", "body_f")
        val projectionDistance = 1000f
    }

    private fun tryAbduction() {
        // Below the horizon, or on a 1% roll, the UFO loads and plays an idle or a spin script,
        // chosen 50/50; otherwise it just waits again.
        if (isBelowHorizon || Random.nextFloat() < 0.01f) {
            loadAsync {
                val script =
                    RandomUtil.pick(
                        0.5f to { IdleScript() },
                        0.5f to { SpinScript() }
                    ).invoke()
                runScript(script)
            }
            return
        }
        runAbductionScript()
    }

    private fun runAbductionScript() {
        if (this.isDisposed) {
            return
        }
        // Draws 120000 to 600000 ms and divides by timeSpeed, so with timeSpeed 2 a draw of 300000
        // waits 150000 ms.
        val waitScript =
            DelayScript((Random.nextLong(delayRange) / DebugFlags.timeSpeed).toLong())
        waitScript.ticker = landscapeView.landscape.getRenderer().clock
        waitScript.onFinishSignal.add(scriptListener)
        runScript(waitScript)
    }

    fun startAbduction() {
        if (this.isDisposed) {
            return
        }
        runAbductionScript()
    }

    fun getArenaData(): Cat {
        return villageArena.cat
    }

    fun getScaleForDistance(): Float {
        // A sun altitude in (-6, 1] gives 0.8, e.g. 0 gives 0.8, while -6 or 2 gives 0.2.
        if (sunAltitude <= 1 && sunAltitude > -6) {
            return 0.8f
        }
        return 0.2f
    }

    fun buildAnimationName(direction: Int, name: String): String {
        // Only 3 and 4 pass, the variants of ApproachActivity and ReleaseActivity; any other value
        // throws IllegalArgumentException.
        require(direction == 3 || direction == 4)
        return "abduction/" + DirectionUtils.toName(direction) + "/" + name
    }

    fun applyHeight(height: Float) {
        val bone = checkNotNull(spine.skeleton.findBone("height"))
        val scale = 1009f
        // A height of -1150 maps to a bone y of 1009 and a height of 0 maps to 0. The bone's x is
        // read on each post update, so only y is pinned.
        val value = height / -1150f
        spine.onPostUpdate.add {
            spine.setBonePosition("height", Point2(bone.worldX, value * scale))
        }
    }

    override fun updateColorTransform2() {
        applyAmbientColor(bodyLayerNames)
    }

    override fun onLoaded() {
        setAnimation(flyAnimations[0], true)
        skin = "red"
        val r = this.bounds
        // Grows the bounds by 10 units in height.
        r.height = r.height + 10f
    }

    override fun onInitialized() {
        super.onInitialized()
    }

    override fun doDispose() {
    }

    override fun doScriptFinish(script: Script) {
        if (script.isFinished()) {
            return
        }
        // Reached only for scripts that do not report finished.
        if (getArenaData().pose == animal.CatPose.SIT) {
            runScript(LeaveScript())
        } else {
            runAbductionScript()
        }
    }
}
