/*
 * The pig sits and watches football. onStart turns it to SIT and plays the start scene unless flag
 * 1 is set, and each idle call plays a random loop. After more than five idle calls it plays the
 * end scene, switches to the run gait and moves off. PigFootballPlacement picks the viewing spot
 * and supplies this script.
 */
package app.raltenia

import actor.command.CommandGo
import animal.AnimalScript
import animal.CatPose
import app.arena.ArenaTarget
import geometry.Point2
import app.walk.LevelLookup
import util.DirectionUtils
import script.Script
import time.units.AnimationNames

class PigFootballScript: AnimalScript("ScriptPigWatchingFootball") {
    private var tickCount = 0

    fun getPig(): PigActor {
        return villageArena.pig
    }

    override fun onIdle() {
        tickCount++
        if (tickCount > 5) {
            addPlayBlended("scene/football/end")
            getPig().gaitName = "run"
            addScript(CommandGo().apply { setInstantMove(true) })
            startScript()
            return
        }
        addPlayBlended(footballTracks.random())
    }

    override fun onStart() {
        if (!getPig().isMirrored) {
            getPig().activate()
        }
        // The bone's x scale follows directionSign, so a sign of -1 mirrors it.
        getPig().spine.setBoneScale("ipad_swap", Point2(getPig().directionSign.toFloat(), 1f))
        if (!hasFlag(1)) {
            add(PigChangePoseTask(CatPose.SIT))
            addPlayBlended("scene/football/start")
        }
    }

    companion object FootballHolder {
        private val footballTracks = AnimationNames.buildNames("scene/football/loop_", 5, 1)
    }

    class PigFootballPlacement(pig: PigActor) : ArenaTarget() {

        init {
            setDirection2(DirectionUtils.randomDirection())
            setLevelId(LevelLookup.AreaType.BELOW_ROAD)
            val layout = pig.landscapeInfos.requireLevel(getLevelId()).size
            // The spot lies 250 past the viewport side in the facing direction; a side at 1000
            // with sign -1 gives 750.
            x = pig.getViewportSideWorldX(getDirection2(), layout) + DirectionUtils.sign(getDirection2()) * 250f
            setPinned(true)
        }

        override fun createRenderer(): Script {
            return PigFootballScript()
        }
    }

}
