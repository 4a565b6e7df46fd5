/*
 * Queues the start animation, with its mix time scaled by DebugFlags.timeScale and its last frame
 * held. SnowAngelsScene runs it on the angels actor when the scene ends.
 */
package app.grandma

import app.arena.ScriptArenaActor
import app.command.PlayAnimationCommand
import debug.DebugFlags

class DissolveAngelsScript : ScriptArenaActor("snow_angels_dissolve") {
    override fun onStart() {
        PlayAnimationCommand("start").apply {
            setMixDuration(DebugFlags.timeScale * 0.05f)
            setHoldLastFrame(true)
        }.also {
            this@DissolveAngelsScript.addCommand(it)
        }
    }
}
