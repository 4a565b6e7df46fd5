package audio

/** The sound manager under the package name that the brook's controller imports it from. */
typealias SoundManager = sound.SoundManager
