package audio

/**
 * Gives the current value of a sound parameter (the pan of a sound about to be played).
 */
fun interface VolumeProvider {
    fun run(): Float
}
