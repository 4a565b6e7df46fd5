package grandpa

import actor.command.CommandGo
import app.village.human.ScriptHuman
import geometry.Point2
import app.walk.AboveRoadTransition

abstract class GrandpaScene(id: String) : ScriptHuman(id) {

    val worldConfig: AboveRoadTransition
        get() = context.getMap().getRoadTransition()


    init {
        setExclusive(true)
    }

    protected fun addDecorations() {
        // Start at x 0 on the road transition's start depth, then walk 200 forward and 200 back.
        var positionWorld = Point2(0f, worldConfig.getStartZ())
        actor.setWorldPositionXZ(positionWorld)
        val command1 = CommandGo(200f)
        runCommand(command1)

        val command2 = CommandGo(-200f)

        // The return walk stops and hides the actor when it ends.
        command2.setWithStop(true)
        command2.setAutoHide(true)
        runCommand(command2)
    }

    /** Called when the scene starts: sets up its actors and commands. */
    open fun initialize() {}

    /** Called every tick with the tick time in milliseconds. */
    open fun onUpdate(dt: Long) {}

    override fun onStart() {
        super.onStart()
        initialize()
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        onUpdate(delta)
    }
}
