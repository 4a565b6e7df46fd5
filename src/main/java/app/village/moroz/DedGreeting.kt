/*
 * Greeting script that plays a named animation at index 1 and schedules a village sound after
 * startDelay at the set volume. It empties index 1 when it finishes. The setters must be called
 * before the script starts, because onStart reads them.
 */
package app.village.moroz

import app.command.NamedAnimationCommand

class DedGreeting(private val animationName: String, private val soundName: String) : GreetingActor("ded_greeting") {
    private var startDelay: Long = 0
    private var volume = 1f

    override fun doFinish() {
        arenaActor.setEmptyAnimation(1)
    }

    override fun onStart() {
        playGreetingSound()
        add(NamedAnimationCommand(1, animationName))
    }

    private fun playGreetingSound() {
        val sound = moroz.villageArena.loadVillageAsset(soundName)
        moroz.arenaSoundPlayer.playSoundAfter(startDelay, sound, volume = volume)
    }


    fun setVolume(value: Float) {
        volume = value
    }

    fun getVolume(): Float {
        return volume
    }

    fun setStartDelay(value: Long) {
        startDelay = value
    }
}
