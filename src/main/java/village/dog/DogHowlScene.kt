/*
 * Plays one randomly chosen sitting howl animation. At each track start, it attaches a Spine
 * listener that maps howl markers to voice sounds. Every mapped marker also posts a "dog_bark"
 * activity event with the animation's script.
 */
package village.dog

import time.units.AnimationNames
import app.arena.ScriptEvents
import app.command.NamedAnimationCommand
import kotlin.random.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Dog behavior scene: howls.
 */
class DogHowlScene : DogBehavior("dog_howl") {
    override fun onStart() {
        // Pick a random howl animation.
        addCommand(HowlAnimation(howlAnims.random(Random)))
        endActivity()
    }

    inner class HowlAnimation(animName: String) : NamedAnimationCommand(animName) {
        /**
         * The command reports the fixed name "howl" whatever animation was picked.
         */
        private val howlName: String = "howl"
        init {
            onTrackStart { bindHowlListener(this@DogHowlScene, this, it) }
        }
        override val name: String get() = howlName
        override fun update(f: Float) {
            // Each update advances track 0 by f.
            advance(0, f)
        }

        private fun onHowlEvent(
            scene: DogHowlScene,
            animation: HowlAnimation,
            state: SpineAnimationState,
            i: Int,
            entry: SpineTrackEntry,
            name: String
        ) {
            // Only spine event callbacks (type 5) carry sound markers.
            if (i == 5) {
                val s: String? = when {
                    // Start and end markers map one to one, and any marker beginning with
                    // "howl_loop" shares the loop sound. Other names play nothing.
                    name == "howl_start" -> "dog_howl_start"
                    name == "howl_end" -> "dog_howl_end"
                    name.startsWith("howl_loop") -> "dog_howl_loop"
                    else -> null
                }
                if (s != null) {
                    scene.getSoundArena().playVoice(s, volume = 1.0f)
                    // The event is posted only when a sound was played.
                    scene.activityEvents().post(ScriptEvents.ActivityEvent("dog_bark", animation.getScript()))
                }
            }
        }

        private fun bindHowlListener(scene: DogHowlScene, animation: HowlAnimation, it: SpineTrackEntry) {
            it.setListener { state, i, entry, name -> onHowlEvent(scene, animation, state, i, entry, name) }
        }
    }

    companion object {
        private val howlAnims = AnimationNames.generate("sit/howls_", 4, 1)
    }
}
