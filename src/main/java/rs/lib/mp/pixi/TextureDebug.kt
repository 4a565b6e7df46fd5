package rs.lib.mp.pixi

/** Switch for the texture manager's and textures' diagnostic log. */
object TextureDebug {
    @JvmField
    var enabled = false
}
