package sound

/** A sound that plays over and over until it is stopped. */
object SoundLoop {
    fun create(manager: SoundManager?, path: String): AudioHandle =
        requireNotNull(manager) { "no sound manager" }.load(path).apply { setLoops(-1) }
}
