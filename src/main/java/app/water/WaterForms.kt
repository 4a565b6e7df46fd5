package app.water

import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.TextureTask

// The forms in which the water effects call the renderer's texture members.

val GlRenderStage.textureManager: MpTextureManager get() = getTextureManager()

/** Loads the texture at [path] with the given priority. */
fun MpTextureManager.loadWithRenderer(path: String, priority: Int): TextureTask = load(path, priority)
