/*
 * Base for sound controllers: gets an audio pool and registers it so the context mutes and
 * disposes it.
 */
package yo.lib.mp.gl.sound

import audio.AudioPoolProvider
import sound.SoundManager

abstract class SoundController(protected var soundContext: SoundContext) {
    var pool: SoundManager = AudioPoolProvider.getPool(soundContext.soundManager)

    init {
        soundContext.addPool(pool)
    }
}
