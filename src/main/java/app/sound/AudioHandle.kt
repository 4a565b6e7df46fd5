package app.sound

/** A loaded sound, the tree's `sound.AudioHandle`. */
typealias AudioHandle = sound.AudioHandle
