package sound

import debug.DebugFlags

/**
 * A sound that plays for a while (a plane's roar): its volume, pan, loop and play state are kept
 * as the landscape sets them. No sound files ship with the program, so it plays nothing.
 */
class SoundEffect private constructor(val path: String) {
    var level = 1f
        private set
    var balance = 0f
        private set
    var looping = false
        private set
    var playing = false
        private set
    var disposed = false
        private set

    fun setVolume(value: Float) { level = value }
    fun setPan(value: Float) { balance = value }
    fun setLoop(value: Boolean) { looping = value }
    fun setPlay(value: Boolean) { playing = value && !disposed }

    fun dispose() {
        playing = false
        disposed = true
    }

    companion object {
        fun create(settings: id.LandscapeContext, path: String): SoundEffect = SoundEffect(path)
    }
}
