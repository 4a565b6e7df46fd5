package app.raltenia

import actor.command.CommandGo
import animal.AnimalScript
import animal.CatPose
import app.arena.ArenaTarget
import geometry.Point2
import level.Level
import util.DirectionUtils
import script.Script
import time.units.AnimationNames

class PigFootballScript: AnimalScript("ScriptPigWatchingFootball") {
    private var tickCount = 0

    fun getPig(): PigActor {
        return getVillageArena().getPig()
    }

    override fun onIdle() {
        tickCount++
        if (tickCount > 5) {
            addPlayBlended("scene/football/end")
            getPig().selectGuide("run")
            addScript(CommandGo().apply { setInstantMove(true) })
            startScript()
            return
        }
        addPlayBlended(footballTracks.random())
    }

    override fun onStart() {
        // Activated only when not mirrored.
        if (!getPig().isMirrored) {
            getPig().activate()
        }
        // Mirrors the bone horizontally to match the facing: directionSign -1 flips it, 1 keeps
        // it.
        getPig().spine.setBoneScale("ipad_swap", Point2(getPig().directionSign, 1f))
        // Without flag 1 the pig sits down and plays the intro first; with it the loops start
        // directly.
        if (!hasFlag(1)) {
            addCommand(PigChangePoseTask(CatPose.SIT))
            addPlayBlended("scene/football/start")
        }
    }

    companion object FootballHolder {
        private val footballTracks = AnimationNames.ArrayHelper.createSequence("scene/football/loop_", 5, 1)
    }

    class PigFootballPlacement(pig: PigActor) : ArenaTarget() {

        init {
            direction = DirectionUtils.pickDirection()
            setLevelId(Level.AreaType.BELOW_ROAD)
            val layout = pig.getArena().getLevels().getLevel(getLevelId()).getDepth()
            // The target lies 250 units beyond the viewport edge on the facing side, at the
            // below-road level's depth.
            setX(pig.getViewportWorldX(DirectionUtils.side(direction), layout) + DirectionUtils.sign(direction) * 250f)
            // Pinned so the placement keeps this x.
            pinned = true
        }

        override fun createRenderer(): Script {
            return PigFootballScript()
        }
    }

}
