package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa works in the yard: chops wood (0), digs (1) or digs a hole (2), then wipes his brow.
 */
class GrandpaWorkScene(private val variant: Int) : ActorSceneBase("grandpa_work") {
    private val works = arrayOf(
        listOf("woodcutter/choop_wood_start", "woodcutter/choop_wood", "woodcutter/choop_wood_finish"),
        listOf("diging/dig"),
        listOf("diging/dig_hole"),
    )

    override fun buildSequence() {
        add(PlayAnimationCommand(works[variant], true, false))
        add(PlayAnimationCommand(listOf("mini_scene/sweat"), false, false))
        add(EndAction())
    }
}
