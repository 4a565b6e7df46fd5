/*
 * Creates a load task for the weather icon atlas that matches the renderer's current theme zoom
 * level.
 */
package app.indicators

import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.UiTextureAtlasLoadTask
import weather2.WeatherIcons

object TextureFactory {

    fun createTexture(renderer: GlRenderStage): UiTextureAtlasLoadTask {
        var composition = renderer.stage.touchSystem.theme.zoomLevel
        // Composition 5 uses the same icon atlas as composition 4.
        if (composition == 5) composition = 4
        // The atlas path and name both come from the adjusted level, so zoom level 5 requests the
        // level 4 path and name.
        return UiTextureAtlasLoadTask(renderer, WeatherIcons.atlasPath(composition), WeatherIcons.atlasName(composition))
    }
}
