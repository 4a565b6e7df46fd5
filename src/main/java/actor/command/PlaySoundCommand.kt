/*
 * Plays one sound through the script's state machine and finishes at once, without waiting for the
 * sound to end. A non-zero sound id plays it through playById and ignores the delay. Otherwise, a
 * positive delay schedules the path, and zero plays it immediately.
 */
package actor.command

import app.command.Command

open class PlaySoundCommand(private val path: String) : Command() {
    override val name = "playSound($path)"
    private var soundId = 0L;
    private var volume = 1F;
    private var delay = 0L
    override fun start() {
        if(this.soundId == 0L) {
            if (delay > 0L) this.script.stateMachine.playSoundPathAfter(delay, path, false, volume)
            else this.script.stateMachine.playSound(path, false, volume)
        }
        else {
            this.script.stateMachine.playById(this.soundId, path, false, volume)
        }
        this.finish()
    }

    fun setSoundId(id: Long) {
        this.soundId = id;
    }

    fun setVolume(value: Float) {
        this.volume = value
    }

    /** Plays the sound this many ms after the command starts. */
    fun setDelay(ms: Long) {
        this.delay = ms
    }
}
