package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa reads a book: opens it, reads, leafs through, reacts and closes it.
 */
class GrandpaReadScene : ActorSceneBase("grandpa_read") {
    private val reactions = arrayOf("reading/reaction_surprise", "reading/reaction_fear", "reading/reaction_thought")

    override fun buildSequence() {
        add(
            PlayAnimationCommand(
                listOf("reading/book_start", "reading/book_idle", "reading/leaf_through", reactions.random(), "reading/book_finish"),
                true,
                false
            )
        )
        add(EndAction())
    }
}
