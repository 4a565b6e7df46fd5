package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa enjoys the day outdoors: plays the guitar (0), jumps for joy in the snow (1) or looks at the sky (2).
 */
class GrandpaOutdoorScene(private val kind: Int) : ActorSceneBase("grandpa_outdoor") {
    private val plays = arrayOf(
        listOf("guitar/guitar_start", "guitar/guitar", "guitar/guitar_finish"),
        listOf("joy/joy_jump"),
        listOf("reaction/look_in_the_sky"),
    )

    override fun buildSequence() {
        add(PlayAnimationCommand(plays[kind], true, false))
        add(EndAction())
    }
}
