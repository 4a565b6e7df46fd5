package stork

import app.arena.ScriptArenaActor

class NestIdleLife(private val host: StorksPart) : ScriptArenaActor("StorkNestLife") {
    init {
        commandFactory.loop = false
    }

    /**
     * When the script runs out of commands, the nest falls back to its idle loop.
     */
    override fun onIdle() {
        startAnimation("idle_nest")
    }
    companion object
}
