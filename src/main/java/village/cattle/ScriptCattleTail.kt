package village.cattle

import app.command.NamedAnimationCommand

/**
 * The cattle's tail: while the script runs it plays its tail tracks on the tail track, one random
 * track after another.
 */
open class ScriptCattleTail : CattleActivity("cattle_tail") {
    var tracks: Array<String> = emptyArray()

    override fun onIdle() {
        if (tracks.isEmpty()) return
        add(NamedAnimationCommand(TAIL_TRACK, tracks.random()))
    }

    companion object {
        const val TAIL_TRACK = 2
    }
}
