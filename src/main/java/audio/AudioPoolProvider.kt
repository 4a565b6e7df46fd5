package audio

import sound.SoundManager

/**
 * Gives a sound controller its own pool: a [SoundManager] at the volume of the given manager, that
 * the controller mutes and disposes.
 */
object AudioPoolProvider {
    fun getPool(manager: SoundManager): SoundManager {
        val pool = SoundManager()
        pool.setVolume(manager.volume)
        return pool
    }
}
