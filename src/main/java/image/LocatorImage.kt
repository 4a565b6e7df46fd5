package image

import platform.Locator
import platform.ResourceLocator
import rs.core.RsError
import rs.lib.mp.pixi.BitmapDecoder
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureTask

/**
 * Loads an image file found by a locator into a texture: the given one, or a new texture of the
 * renderer. The texture keeps a loader that runs the load again after the GL context is lost.
 */
class LocatorImage(private val renderer: GlRenderStage, private val locator: Locator, texture: MpTexture?) : TextureTask() {
    constructor(renderer: GlRenderStage, path: String, texture: MpTexture?) : this(renderer, ResourceLocator(path), texture)

    init {
        this.texture = texture
        name = "LocatorImage, $locator"
    }

    override fun doInit() {
        try {
            val bitmap = BitmapDecoder.decode(locator.readBytes())
            val t = texture ?: MpTexture(renderer.getTextureManager(), flags).also { texture = it }
            if (mipLevel != 0) t.mipLevel = mipLevel
            t.name = t.name ?: locator.toString()
            t.loadTask = TextureTask.Loader { LocatorImage(renderer, locator, t) }
            t.bitmap = bitmap
            loadState = 1
        } catch (e: Exception) {
            val error = e as? RsError ?: RsError("loadError", "Image load failed, $locator", e.toString())
            loadState = 2
            loadResult = error
            errorFinish(error)
        }
    }
}
