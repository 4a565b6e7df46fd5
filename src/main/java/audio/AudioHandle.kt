package audio

/** The sound handle under the package name that the village's scenes import it from. */
typealias AudioHandle = sound.AudioHandle
