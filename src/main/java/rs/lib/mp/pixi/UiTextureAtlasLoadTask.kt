/*
 * Loads the UI atlas from two resource locators with mip level 2 and returns a UiAtlas from
 * createAtlas. The texture scale and minimum size come from the stage theme.
 */
package rs.lib.mp.pixi

import fb.AtlasData
import platform.ResourceLocator
import rs.core.p
import rs.core.task.TaskEvent

open class UiTextureAtlasLoadTask(
    renderer: GlRenderStage,
    pngResourceLocator: ResourceLocator,
    binResourceLocator: ResourceLocator
) : TextureAtlasLoadTask(
    renderer,
    pngResourceLocator,
    binResourceLocator,
    2
) {

    /**
     * The scale is pixelScale, multiplied by scales()[5] / scales()[4] at zoom level 5.
     */
    init {
        this.scale = 1f
        val scaleFactor = renderer.stage.touchSystem.theme
        if (scaleFactor.zoomLevel == 5) {
            this.scale = DpiUtils.scales()[5] / DpiUtils.scales()[4]
        }
        this.scale *= scaleFactor.pixelScale
        isUiMode = true
    }

    override fun createAtlas(texture: MpTexture, structure: AtlasData, i: Int): TextureAtlas {
        p("uiAtlasTexture=${texture.width}, ${texture.height}, ")
        texture.name = "uiAtlas"
        return UiAtlas(texture, structure, i)
    }

    fun requireUiAtlas(): UiAtlas = requireAtlas() as UiAtlas

    fun getResult(): UiAtlas = requireUiAtlas()

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        isSuccess
    }

    override fun doInit() {
        // Sets minSize to 1024, or 2048 above zoom level 2, before the base doInit passes it to
        // the texture task.
        minSize = 1024
        val zoomLevel = renderer.stage.touchSystem.theme.zoomLevel
        if (zoomLevel > 2) {
            minSize = 2048
        }
        p("dpi=${DpiUtils.resolutionFolders()[zoomLevel]}, minHeight=${this.minSize}")
        super.doInit()
    }
}
