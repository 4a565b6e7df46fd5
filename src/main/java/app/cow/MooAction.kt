/*
 * Command that plays the given moo animation on track 0 without looping and advances that track on
 * each update. A track listener plays the moo sound when the animation's "snd" event arrives.
 */
package app.cow

import app.command.Command
import random.RandomUtil

class MooAction(
    private val animName: String
) : Command() {
    override fun start() {
        val cow = script.arenaActor
        val trackEntry = cow.setAnimation(0, animName, false, false)
        trackEntry.setListener { state, trackIndex, trackEntry, eventName ->
            when (trackIndex) {
                5 -> {
                    when (eventName) {
                        "snd" -> {
                            // "idle/moo_1" gets a random small moo from mooNames. Any other
                            // animation, such as "idle/moo_2_big", gets the single mooName.
                            val soundName = if (animName == "idle/moo_1") {
                                RandomUtil.pick(Cow.mooNames)
                            } else Cow.mooName
                            cow.arenaSoundPlayer.playSound("core/$soundName", volume = 2f)
                        }
                    }
                }
            }
        }
    }

    override fun update(f: Float) {
        updateTrack(0, f)
    }

    override val name: String
        get() = "moo"
}
