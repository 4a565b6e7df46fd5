package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa potters about with his tools; the variant picks the job.
 */
class GrandpaTinkerScene(private val variant: Int) : ActorSceneBase("grandpa_tinker") {
    private val jobs = arrayOf(
        "woodcutter/choop_wood_idle",
        "diging/hole_shovel",
        "diging/throw_out_treasure",
        "diging/throw_out_shovel",
    )

    override fun buildSequence() {
        add(PlayAnimationCommand(listOf(jobs[variant]), false, false))
        add(EndAction())
    }
}
