package wallpaper

import app.hud.Control
import app.hud.NanoMonitor
import app.landscape2.Landscape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.wallpaper.Wallpaper

/**
 * The live wallpaper's scene on its stage: the landscape in the scene layer (moved up by the
 * content offset), a colour layer, the floor shadow under a cropped landscape, the bottom panel,
 * the top effect, the overlay with the weather inspector, a centred message and the nano monitor.
 * A subclass lays them out in [doLayout], once the landscape is attached ([isReady]).
 */
abstract class ActorSceneBase(val engine: Wallpaper.WallpaperEngine) : Control() {
    /** Room kept at the top, above the weather inspector. */
    var topMargin = 0f

    /** The height of the floor under a cropped landscape, set by each layout. */
    var floorHeight = 0

    val sceneLayer = DisplayObjectContainer()
    val panel = Control()
    val centerLabel = Control()
    val topEffectView = Control()

    private val overlay = DisplayObjectContainer()
    private val colorLayer = SizedLayer()
    private val floorShadow = SizedLayer()
    private val bottomPanel = SizedLayer()
    private val topEffectFilter = SizedLayer()
    private val nanoMonitor = NanoMonitor()
    private var landscapeController: WallpaperLandscapeView? = null
    private var inspectorReady = false

    val isPreview: Boolean
        get() = engine.isPreview

    init {
        name = "WallpaperScene"
        addChild(sceneLayer)
        addChild(overlay)
        overlay.addChild(panel)
        centerLabel.isVisible = false
        overlay.addChild(centerLabel)
        sceneLayer.addChild(bottomPanel)
    }

    protected open fun initInspector() {
    }

    override fun updateLayout() {
        if (!inspectorReady) {
            inspectorReady = true
            initInspector()
        }
        doLayout()
    }

    /** The landscape's controller is attached: its view goes into the scene layer, under the rest. */
    fun attach(controller: WallpaperLandscapeView) {
        landscapeController = controller
        sceneLayer.addChildAt(controller.nest, 0)
    }

    fun getLandscapeController(): WallpaperLandscapeView = checkNotNull(landscapeController) { "no landscape yet" }

    fun isReady(): Boolean = landscapeController != null && stage != null

    fun getLandscape(): Landscape = getLandscapeController().nest.landscape

    /** A landscape shows unless it is the empty one, before the first is attached. */
    fun isLandscapeHidden(landscape: Landscape): Boolean = !landscape.isContextInitialized()

    /** The stage's size or the settings changed: the scene is laid out again. */
    fun refresh() {
        invalidate()
        if (stage != null) validate()
    }

    fun getOverlay(): DisplayObjectContainer = overlay

    fun getColorLayer(): SizedLayer = colorLayer

    fun getFloorShadow(): SizedLayer = floorShadow

    fun getBottomPanel(): SizedLayer = bottomPanel

    fun getTopEffectFilter(): SizedLayer = topEffectFilter

    fun getNanoMonitor(): NanoMonitor = nanoMonitor

    /** The top effect darkens the top of the screen: the filter is shown in the effect's view. */
    fun applyTopEffect(filter: SizedLayer) {
        if (filter.parent !== topEffectView) topEffectView.addChild(filter)
    }

    /** The scene's content moves by [offset] pixels (up when negative). */
    fun setContentOffset(offset: Int) {
        sceneLayer.y = offset.toFloat()
    }

    /** A layer of the scene sized by the layout, and shifted down by a vertical offset. */
    class SizedLayer : Control() {
        fun setSize(w: Int, h: Int) = setSize(w.toFloat(), h.toFloat())

        fun setSize(w: Float, h: Int) = setSize(w, h.toFloat())

        fun setVerticalOffset(offset: Float) {
            y = offset
        }
    }
}
