package behavior

import app.arena.ScriptArenaActor

/** Waits one short pause, doing nothing, then finishes. */
class WaitScript : ScriptArenaActor("wait") {
    override fun onIdle() {
        addDelay(500L)
        startScript()
    }
}
