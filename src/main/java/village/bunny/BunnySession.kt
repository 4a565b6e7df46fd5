/*
 * Scripts a bunny: when idle it queues a looping walk and, one time in ten, a blended idle
 * animation. A pointer event nobody consumed plays a boing, clears queued commands and plays a
 * random tap animation. Attach names, activates and adds the bunny, and exit disposes it.
 */
package village.bunny

import actor.command.ScriptedWalk
import animal.AnimalScript
import app.ids.Random
import rs.lib.mp.pixi.PointerEvent
import time.units.AnimationNames

class BunnySession : AnimalScript("bunny_session") {

    init {
        needsInit = true
    }

    override fun onIdle() {
        // The 50 to 300 offset is multiplied by directionSign, so the walk continues the way the
        // bunny faces.
        val x = Random.range(50f, 300f)
        add(ScriptedWalk(this.actor.worldX + x * actor.directionSign).apply {
            this.stopTrack = true
            loops = true
            arrived = true
        })
        if (kotlin.random.Random.nextFloat() < 0.1f) {
            addPlayBlended(idleFrames.random())
        }
    }

    override fun onUnconsumedEvent(e: PointerEvent) {
        this.stateMachine.playSound("village/boing", volume = 1.0f)
        this.commandProcessor.reset()
        addPlayBlended(tapFrames.random())
    }

    val bunny: Bunny
        get() = this.actor as Bunny

    override fun onExit() {
        bunny.dispose()
    }

    override fun onAttach() {
        this.bunny.name = "bunny"
        this.bunny.activate()
        this.actorContainer.addChild(bunny)
    }

    companion object {
        private val idleFrames = AnimationNames.buildNames("idle_", 3, 1)
        private val tapFrames = AnimationNames.buildNames("tap_", 7, 1)
    }
}
