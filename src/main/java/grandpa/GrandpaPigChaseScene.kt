/*
 * Runs a pig chase beside grandpa. onEnter picks a level, loads arenaNav, places grandpa off
 * screen, and gives arenaNav a blocking script whose disposal cancels this scene. It then queues
 * the run animation, an instant move and an exit. Each update plays a random pig sound every 1 to
 * 3 seconds and keeps arenaNav 200 units along X from grandpa, facing his way.
 */
package grandpa

import actor.command.CommandGo
import actor.command.ExitCommand
import actor.command.WalkScript
import app.arena.ScriptArenaActor
import app.command.ActorTaskWrapper
import random.RandomUtil
import app.ids.UniqueIdPool
import app.walk.LevelLookup
import app.walk.LevelLookup.AreaType
import util.DirectionUtils
import script.Script
import kotlin.random.Random

class GrandpaPigChaseScene : ActorSceneBase("grandpa_pig_chase") {

    companion object {
    }


    private var nextSoundTime = 0f
    private val random = UniqueIdPool(2)

    /**
     * distance = -(200 + width/2). For example, a width of 100 gives -250, so with a direction
     * sign of 1 grandpa starts 250 units before the off-viewport X.
     */
    private fun startChase(level: LevelLookup, it: Any?) {
        commandFactory.setSpeed(10f)
        arenaActor.direction = DirectionUtils.randomDirection()
        arenaActor.worldZ = level.size
        val offscreen = arenaActor.getOffViewportWorldX()
        val distance = -(200f + arenaNav.bounds.width / 2f)
        val x = offscreen + distance * arenaActor.directionSign
        arenaActor.worldX = x
    }

    private fun playRunAnimation(it: Any?) {
        arenaNav.setAnimation("run/default", true)
    }

    override fun onDispose() {
        arenaNav.release()
    }

    override fun onEnter() {
        // The cast throws if requireLevel returns something other than a LevelLookup.
        val level: LevelLookup = RandomUtil.pick(
            0.5f to AreaType.BACKYARD,
            0.2f to AreaType.ABOVE_ROAD,
            0.2f to AreaType.BELOW_ROAD
        ).let { arena.getActorFactory().requireLevel(it) as LevelLookup }
        reset()


        val addChaseActor = ActorTaskWrapper(arenaNav.loadAsync())
        add(addChaseActor)

        add(WalkScript("run"))

        addCallback { startChase(level, it) }

        // Any script already running on arenaNav is cancelled before the blocking one is
        // installed.
        arenaNav.script?.cancel()

        // The chase ends as soon as the pig's blocking script is finished
        arenaNav.runScript(object : ScriptArenaActor("block") {
            override fun onDispose() {
                // The guard keeps the scene from being cancelled a second time when it was already
                // cancelled first.
                if (!this@GrandpaPigChaseScene.isCancelled) {
                    this@GrandpaPigChaseScene.cancel()
                }
            }
        })


        addCallback { playRunAnimation(it) }
        val go = CommandGo().apply { setInstantMove(true) }

        add(go)

        add(ExitCommand())
    }

    override fun onUpdate(dt: Long) {
        if (elapsedSeconds > nextSoundTime) {
            // The pool id is shifted up by one to build the file name pigN.ogg.
            val pigIndex = 1 + random.nextId(5)

            stateMachine.playSound("pig$pigIndex.ogg")
            // nextInt(1, 4) excludes 4, so the next sound comes 1, 2 or 3 seconds later.
            nextSoundTime = elapsedSeconds + Random.nextInt(1, 4)
        }
        arenaNav.isVisible = true
        arenaNav.direction = arenaActor.direction
        arenaNav.setWorldPosition(arenaActor.getWorldPosition())
        // Direction 2 puts arenaNav at +200 on X; every other direction puts it at -200.
        if (arenaActor.direction == 2) {
            arenaNav.worldX = arenaNav.worldX + 200f
        } else {
            arenaNav.worldX = arenaNav.worldX - 200f
        }
    }
}
