package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * A short idle in place: scratches his head (0) or beard (1), thinks (2) or remembers something (3).
 */
class GrandpaIdleScene(private val variant: Int) : ActorSceneBase("grandpa_idle") {
    private val idles = arrayOf(
        "mini_scene/scratch_head",
        "mini_scene/scratch_beard",
        "mini_scene/it_seemed",
        "mini_scene/forgot_something",
    )

    override fun buildSequence() {
        add(PlayAnimationCommand(listOf(idles[variant]), false, false))
        add(EndAction())
    }
}
