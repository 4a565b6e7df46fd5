/*
 * Non-looping nest script whose only idle action is playing idle_nest.
 */
package stork

import app.arena.ScriptArenaActor

class NestIdleLife(private val host: StorksPart) : ScriptArenaActor("StorkNestLife") {
    init {
        setLoop(false)
    }

    override fun onIdle() {
        addPlay("idle_nest")
    }
    companion object
}
