/*
 * Lays out the wallpaper scene on each doLayout pass, working top-down. The pass places the
 * optional inspector background, the panel and the centre label, then the colour strip and the
 * landscape size and clip. After those come the floor shadow, the bottom panel, the top-view
 * filter and the debug monitor. floorHeight is recomputed in every pass and drives both the bottom
 * panel and the content offset. The pass does nothing until the scene is ready, and it stops after
 * the label if the stage has no pixel size. Otherwise it ends by flushing the main queue and
 * requesting a render.
 */
package wallpaper

import color.ColorTransformUtil
import geometry.Rect2
import kotlin.math.floor
import kotlin.math.min
import app.landscape2.Landscape
import app.landscape2.LandscapeView2
import options.WallpaperOptions
import rs.core.severe
import rs.core.thread.ThreadManager
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Stage
import insets.ScreenInsets
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.options.DebugOptions
import yo.wallpaper.Wallpaper

class WallpaperViewController(engine: Wallpaper.WallpaperEngine) : ActorSceneBase(engine) {
    private lateinit var inspectorController: BackgroundController

    override fun initInspector() {
        // Must run before doLayout, which reads this lateinit controller.
        inspectorController = BackgroundController(engine.glModel)
    }

    private fun getTopOffset(): Int {
        val value = (1.0f * ScreenInsets.getTop()).toInt()
        // No top inset is reserved while the stage is not visible.
        if (!requireStage().isVisible2()) return 0
        return value
    }

    override fun doLayout() {
        if (!isReady()) return
        val stage: Stage = engine.view.getStage()
        val scale = stage.touchSystem.getScale()
        val pad = 2.5f * scale
        val h = pad
        // With scale 2, pad is 5 and content starts at topMargin + 5 + 112.5. A shown inspector
        // background then pushes the panel down by its height plus pad.
        var y = topMargin + h + 56.25f * scale
        val isBackgroundVisible = WallpaperOptions.inspector.isVisible()
        var background = inspectorController.getBackground()
        // The background is built on the first layout that shows the inspector and kept
        // afterwards; only its visibility toggles.
        if (isBackgroundVisible && background == null) {
            background = inspectorController.createBackground()
            getOverlay().addChild(background)
        }
        background?.isVisible = isBackgroundVisible
        if (isBackgroundVisible) {
            checkNotNull(background)
            background.validate()
            background.x = pad
            background.y = floor(y).toFloat()
            background.setWidth(this.width - 2 * pad)
            y = y + background.height + pad
        }
        val panel = panel
        // The panel is centred and truncated to whole pixels, while the label below is floored
        // instead.
        panel.x = (this.width / 2 - panel.width / 2f).toInt().toFloat()
        panel.y = y
        val centerLabel = centerLabel
        if (centerLabel.isVisible) {
            centerLabel.validate()
            centerLabel.x = floor((this.width / 2 - centerLabel.width / 2).toDouble())
                .toFloat()
            centerLabel.y = floor((this.height / 2 - centerLabel.height / 2).toDouble()).toFloat()
        }
        val stageWidth = stage.getPixelWidth()
        val stageHeight = stage.getPixelHeight()
        // A zero-sized stage is logged, and the rest of the layout is skipped, including landscape
        // sizing and the render request.
        if (stageWidth == 0 || stageHeight == 0) {
            severe("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + stageHeight)
            return
        }
        val isFullViewEffect =
            WallpaperOptions.isFullView() && !WallpaperOptions.isTopView()
        val colorTransformLayer = getColorLayer()
        DisplayUtil.setChildVisible(this, colorTransformLayer, isFullViewEffect)
        if (isFullViewEffect) {
            ColorTransformUtil.setTint(colorTransformLayer.requestColorTransform(), 0, 1f)
            colorTransformLayer.applyColorTransform()
            // The colour layer covers a strip that spans the full stage width and is 82 × scale
            // pixels tall.
            colorTransformLayer.setSize(stageWidth, (82 * scale).toInt())
        }
        val landscape: Landscape =
            getLandscape()
        val showingVideo: Boolean =
            WallpaperOptions.video.isEnabled() && requireStage().isVisible2() && !isLandscapeHidden(
                landscape
            )
        val landscapeView: LandscapeView2 = engine.view.getController().getLandscapeController().nest
        // Reset on each pass; only the cropped branch below raises it.
        floorHeight = 0
        landscapeView.setSize(stageWidth.toFloat(), stageHeight.toFloat())
        val floorShadow = getFloorShadow()
        DisplayUtil.setChildVisible(sceneLayer, floorShadow, showingVideo)
        if (landscape.getLayoutInfo().isCropped) {
            val landscapeHeight = landscapeView.getLandscape().getContentHeight()
            val info: LandscapeInfo = landscape.requireInfo()
            // With video shown, the floor takes the top inset. For one landscape it is capped at
            // the content overflow: an inset of 60 with content 1000 and view 980 gives 20.
            if (showingVideo) {
                floorHeight = getTopOffset()
                if (info.id == "com.yowindow.village2") {
                    val min = min((landscapeHeight - landscapeView.getHeight()).toInt(), floorHeight)
                    floorHeight = min
                }
            }
            // For this landscape the floor is always content height minus view height, whether or
            // not video shows.
            if (info.id == "com.yowindow.ocean") {
                val min = (landscapeHeight - landscapeView.getHeight()).toInt()
                floorHeight = min
            }
            // Clipping hides anything drawn below the landscape's content height.
            landscapeView.setClipRect(
                Rect2(
                    0f,
                    0f,
                    landscapeView.getWidth(),
                    landscapeHeight.toFloat()
                )
            )
            val floorShadow2 = getFloorShadow()
            floorShadow2.isVisible = showingVideo
            if (showingVideo) {
                // The shadow starts where the landscape content ends and spans floorHeight, offset
                // by view height minus floorHeight.
                getFloorShadow().x = 0f
                getFloorShadow().y = landscapeHeight.toFloat()
                floorShadow2.setSize(this.width, floorHeight)
                floorShadow2.setVerticalOffset(landscapeView.getHeight() - floorHeight)
            }
        }
        // Example: a floorHeight of 20 at scale 2 gives the bottom panel an offset of 120, while
        // content shifts by -20.
        val dx = floorHeight + scale * 50
        getBottomPanel().setVerticalOffset(dx)
        setContentOffset(-floorHeight)
        val isTopViewEffect =
            WallpaperOptions.isTopView() && !isPreview
        // The top effect never shows in preview.
        if (isTopViewEffect) {
            val topEffectFilter = getTopEffectFilter()
            topEffectFilter.setSize(stageWidth.toFloat(), stageHeight.toFloat())
            applyTopEffect(topEffectFilter)
        }
        DisplayUtil.setChildVisible(this, topEffectView, isTopViewEffect)
        val isNanoMonitorVisible: Boolean =
            DebugOptions.isNanoMonitorVisible()
        val nanoMonitor =
            getNanoMonitor()
        if (isNanoMonitorVisible) {
            // The monitor is added once and afterwards only shown or hidden.
            if (nanoMonitor.parent == null) {
                addChild(nanoMonitor)
            }
        }
        nanoMonitor.isVisible = isNanoMonitorVisible
        if (isNanoMonitorVisible) {
            nanoMonitor.validate()
            nanoMonitor.x = 0f
            nanoMonitor.y = (stageHeight / 2f).toInt().toFloat()
        }
        // Queued main-thread work runs within this layout pass, before the redraw is requested.
        ThreadManager.instance.getMain().getQueue().flush()
        engine.glView.requestRender()
    }
}
