/*
 * Runs a coffee-break routine for a scripted human. onSetup either spawns the human at the home
 * spot or queues a walk out of the door to the bench and a sit. onIdle keeps queueing randomly
 * picked idle clips until a random per-instance delay has passed, then queues the walk home, which
 * ends in EndAction. The home spot is navigator node 34 plus homeOffset.
 */
package grandpa

import geometry.Point2
import kotlin.random.Random
import app.ids.RandomPicker
import app.village.human.HomeAnimNames
import app.village.human.NewHomeInCommand
import app.village.human.NewHomeOutCommand
import app.village.human.ScriptHuman
import script.Script
import actor.command.WaitDoorCommand
import app.arena.EndAction

abstract class CoffeeScene(id: String) : ScriptHuman(id) {

    override fun onIdle() {
        // idleDelay is drawn once per instance, so the walk home starts on the first idle call
        // after 60 to almost 120 seconds.
        if (getElapsedTime() > this.idleDelay) {
            // Snaps to the same home spot onSetup uses before queueing the walk home.
            val nodeControl = this.getNavigator().getNode(34)
            val pos = nodeControl.position.plus(this.homeOffset)
            getArenaActor().setWorldPositionXZ(pos)
            human.setDirection(1)
            addPlay("coffee/stand")
            // After the standing clip, the callback moves the actor to node 2, facing direction 2.
            addCallback { placeAtBench(it) }
            addPlay("coffee/walk_to_home")
            addCommand(WaitDoorCommand())
            this.addCommand(NewHomeInCommand())
            this.addCommand(EndAction())
            return
        }
        val idles = this.getIdleAnimations()
        val picker = RandomPicker(*idles)
        // The picked entry is cast to String, so every choice must resolve to a clip name.
        val anim = picker.pick() as String
        // The callback is queued ahead of the snack clip, so the sweets skin is on before the clip
        // plays.
        if (anim == "coffee/idle_eat_snack") {
            this.addCallback { chooseVariant(it) }
        }
        this.addPlay(anim)
    }

    protected abstract val idleAnimations: Array<out Any>

    private fun chooseVariant(it: Script) {
        this.applyRandomVariant()
    }

    private fun placeAtBench(it: Script) {
        this.human.setDirection(2)
        getArenaActor().setWorldPositionXZ(this.getNavigator().getNode(2).position)
    }

    override fun onSetup() {
        this.setActorDirection(1)
        val walk = HomeAnimNames("coffee/home_out", "coffee/home_in")
        this.human.setTargetWalk(walk)
        // With flag 1 no entry sequence is queued.
        if (this.hasFlag(1)) {
            this.spawnAtNodeOffset(34, this.homeOffset)
        } else {
            val proj = this.view.requireProjector()
            val projHome = proj.toScreen(Point2(this.getNavigator().getNode(34).position.plus(this.homeOffset)))
            val node = this.getNavigator().getNode(2)
            val nodePos = node.position
            val camPos = Point2(proj.projectX(projHome.values[0], nodePos.values[1]), proj.projectY(projHome.values[1], nodePos.values[1]))
            val diff = camPos.minus(Point2(nodePos.values[0], 0.0f))
            val scaled = diff.scaledBy(arenaActor.projectorScale)
            val inv = -scaled.values[1]
            scaled.values[1] = inv
            this.addCommand(WaitDoorCommand())
            this.addCommand(SpawnCommand())
            this.addCommand(NewHomeOutCommand())
            this.addCallback { turnToBench(it) }
            this.addPlay("coffee/walk_to_bench")
            this.addCallback { placeAtHome(it) }
            // placeAtHome runs just before sitting, so the sit happens at node 34 plus homeOffset.
            this.addPlay("coffee/sit")
        }
    }

    /**
     * nextLong excludes its upper bound, giving 60000 to 119999 ms.
     */
    private var idleDelay = Random.nextLong(60000L, 120000L)

    /**
     * Recomputed on every read from the landscape view's position of the human.
     */
    val homeOffset: Point2
        get() {
            return Point2(
                this.arena.getLandscapeView().xOf(this.human) ,
                this.arena.getLandscapeView().yOf(this.human) )
        }

    private fun placeAtHome(it: Script) {
        getArenaActor().setWorldPositionXZ(this.getNavigator().getNode(34).position.plus(this.homeOffset))
    }

    override fun isNonRotationAnim(baseAnim: String): Boolean {
        return false
    }

    companion object {
    }

    override fun isFinished(): Boolean {
        return this.queue.isFinished()
    }

    override fun onDispose() {
        super.onDispose()
        // Clears the walk names from onSetup and any skin from applyRandomVariant.
        this.human.setTargetWalk(null)
        this.human.setExtraSkin(null)
    }

    private fun turnToBench(it: Script) {
        this.human.resetGait()
        this.human.setDirection(1)
    }

    private fun applyRandomVariant() {
        val sweets = CoffeeScene2.sweets
        // random on an empty sweets collection throws NoSuchElementException.
        val variant = sweets.random(Random)
        this.human.setExtraSkin(variant)
    }

    /** The weighted idle clips (pairs or weighted choices) the scene picks from. */
    @JvmName("idleAnimationChoices")
    protected fun getIdleAnimations(): Array<out Any> = idleAnimations
}
