package texture

/** Texture loading switch; the host enables it at start. */
object TextureLoader {
    @JvmField
    var isEnabled = false
}
