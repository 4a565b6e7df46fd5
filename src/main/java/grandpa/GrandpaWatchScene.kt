/*
 * Plays grandpa's look-at-the-sky clip, then ends the scene.
 */
package grandpa

import app.arena.EndAction
import app.command.PlayAnimationCommand

/**
 * Grandpa watches the sky.
 */
class GrandpaWatchScene : ActorSceneBase("grandpa_watch") {
    override fun buildSequence() {
        add(PlayAnimationCommand(listOf("reaction/look_in_the_sky"), true, false))
        // Ends the scene after the sky clip.
        add(EndAction())
    }
}
