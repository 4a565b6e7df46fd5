package sound

import id.LandscapeContext

object SoundManagerFactory {
    /** A sound manager of its own for a landscape part's sounds (muted and released with the part). */
    @JvmStatic
    fun createSoundManager(context: LandscapeContext): SoundManager = SoundManager()
}
