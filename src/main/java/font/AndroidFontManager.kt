package font

import rs.lib.mp.pixi.GlRenderStage
import scene.actors.ControlPlacement
import scene.actors.FontCache
import scene.actors.FontManager

/**
 * Font manager of a renderer: glyphs are drawn with android.graphics and packed into the UI atlas
 * texture set with setTexture.
 */
class AndroidFontManager(renderer: GlRenderStage) : FontManager(renderer) {

    override fun createFontCache(fontManager: FontManager, style: ControlPlacement): FontCache =
        object : FontCache(fontManager, style) {}
}
