/*
 * Places the cow in the backyard at (344, 1210) and runs a wander script that starts with an
 * instant move. It then resets the pose, puts the cow 400 units off to one side on the far area's
 * z line, and runs a wander script that starts with grazing.
 */
package app.cow

import actor.command.CommandGo
import app.walk.LevelLookup
import geometry.Point2
import util.DirectionUtils

class CowArrival : CowBase("cow") {
    override fun onStart() {
        setKeepActor(true)
        prepareActor()
        this.cow.setLevelId(LevelLookup.AreaType.BACKYARD)
        this.cow.setWorldPositionXZ(Point2(344.0f, 1210.0f))
        setMoveDirection(2)
        val cowWander: CowWander = CowWander()
        val commandGo = CommandGo()
        commandGo.setInstantMove(true)
        cowWander.addChild(commandGo)
        this.cow.runScript(cowWander)
        this.walkInFromSide()
    }

    override fun onIdle() {
    }

    private fun walkInFromSide() {
        this.cow.resetPose()
        setMoveDirection(2)
        // With a direction sign of 1 this gives x = -400, so the cow starts behind the way it
        // faces.
        this.cow.setWorldPositionXZ(Point2(DirectionUtils.sign(this.cow.direction) * -400.0f, villageArena.areaMap.farArea.z))
        val cowWander: CowWander = CowWander()
        cowWander.addChild(CowGrazeAction())
        this.cow.runScript(cowWander)
    }

    override fun onExit() {
    }
}
