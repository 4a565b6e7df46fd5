/*
 * Both factory methods return a LocatorImage texture task, built from a Locator or a path, passing
 * along an optional existing texture.
 */
package rs.lib.mp.pixi

import platform.Locator
import image.LocatorImage

object ImageFactory {

	fun createImageFromLocator(renderer: GlRenderStage, locator: Locator, texture: MpTexture? = null): TextureTask {
		return LocatorImage(renderer, locator, texture)
	}

	fun createImageFromPath(renderer: GlRenderStage, path: String, texture: MpTexture? = null): TextureTask {
		return LocatorImage(renderer, path, texture)
	}
}
