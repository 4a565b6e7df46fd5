package yo.lib.sound

/** The valley's ambient wind sound: the landscapes' wind sound controller. */
typealias ValleySoundController = sound.SoundController
