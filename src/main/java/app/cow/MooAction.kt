package app.cow

import app.command.Command
import util.RandomHolder

class MooAction(
    private val animName: String
) : Command() {
    override fun onStart() {
        val cow = getOwner().getArenaActor()
        val trackEntry = cow.setAnimation(0, animName, false, false, 0f, 0f)
        // Sound cues come only from track 5 with the "snd" event, which Cow.onLoaded adds for the
        // moo animations.
        trackEntry.setListener { state, trackIndex, trackEntry, eventName ->
            when (trackIndex) {
                5 -> {
                    when (eventName) {
                        "snd" -> {
                            // The short moo picks one of three random sounds; any other animation
                            // plays the fixed "moo-02".
                            val soundName = if (animName == "idle/moo_1") {
                                RandomHolder.pick(Cow.mooNames)
                            } else Cow.mooName
                            cow.getSoundPlayer().play("core/$soundName", volume = 2f)
                        }
                    }
                }
            }
        }
    }

    override fun onTick(f: Float) {
        // Only track 0 is advanced, since that is the track the moo animation was set on.
        updateTrack(0, f)
    }

    override fun getName(): String {
        return "moo"
    }
}
