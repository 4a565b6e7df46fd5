/*
 * Lets the user drag a bubble thumb up and down over a fitted landscape to set its horizon level.
 * Pointer events go through onMotionSignal and reflectPress into value, which is kept in
 * landContainer pixels. Each change re-runs layout and posts a manifest update in whole meters to
 * the main thread. doGlStart saves the landscape's parallax and user-pan flags, turns off view
 * features, and stacks a tinted level quad, a message label and the thumb above the glass.
 * doGlFinish puts all of this back.
 */
package yo.lib.mp.window.edit

import i18n.Localizer
import geometry.Point2
import geometry.Rect2
import app.hud.RsButton
import weather2.WeatherStage
import kotlin.math.min
import rs.core.event.EventListener
import rs.core.p
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.SubTextureImage
import yo.lib.mp.model.landscape.LandscapeTransform
import app.thread.Clock

class HorizonPage : GlPage(Localizer.translate("Horizon Level")) {
    /**
     * Clamp range for value, in landContainer pixels; doGlStart sets the upper bound to the
     * landscape height.
     */
    private var minValue = 0
    private var maxValue = 100
    private var dragStartPoint: Point2? = null
    /**
     * Latest pointer position while a press is active, otherwise null; doLayout uses its x for the
     * thumb, or centers the thumb when null.
     */
    private var lastPressPoint: Point2? = null
    private lateinit var thumb: SubTextureImage
    private val levelQuad by lazy { ColorQuad() }
    /**
     * Saved by doGlStart and restored in doGlFinish; the second field holds the view's user-pan
     * flag.
     */
    private var oldIsParallaxEnabled = false
    private var oldToFitViewportWidth = false

    private val onMotionSignal: EventListener<PointerEvent> =
        object : EventListener<PointerEvent> {
            override fun onEvent(motionEvent: PointerEvent) {
                // action 3 is a cancel
                if (motionEvent.action == 3) {
                    onCancel(motionEvent)
                } else if (motionEvent.isDownAction) {
                    // This must be set before dispatch, because onTouchBegan and onTouchMove
                    // reflect the press only when isConsumed is true.
                    motionEvent.isConsumed = true
                    onTouchBegan(motionEvent)
                } else if (motionEvent.isMoveAction) {
                    motionEvent.isConsumed = true
                    onTouchMove(motionEvent)
                } else if (motionEvent.isUpAction) {
                    motionEvent.isConsumed = true
                    onTouchEnd(motionEvent)
                }
            }
        }

    /**
     * Container whose local y coordinate is the unit of value.
     */
    private val landContainer: DisplayObjectContainer
        get() {
            return landscape.getScene().getContainer()
        }

    /**
     * A cancel is handled like a release, so the label and bottom bar reappear and a save is still
     * requested.
     */
    private fun onCancel(e: PointerEvent) {
        onTouchEnd(e)
    }

    private fun onTouchBegan(e: PointerEvent) {
        val point = Point2(e.localX, e.localY)
        dragStartPoint = point
        if (e.isConsumed) {
            lastPressPoint = point
            reflectPress(point)
        }
    }

    private fun onTouchMove(e: PointerEvent) {
        if (e.isConsumed) {
            val point = Point2(e.localX, e.localY)
            lastPressPoint = point
            reflectPress(point)
        }
    }

    /**
     * Clearing lastPressPoint makes the next layout center the thumb horizontally again.
     */
    private fun onTouchEnd(e: PointerEvent) {
        lastPressPoint = null
        messageLabel.isVisible = true
        screen.bottomContainer.isVisible = true
        layout()
        Clock.mainThread.post {
            host.requestSave()
        }
    }


    /**
     * The setter skips an unchanged value, clamps to minValue..maxValue, re-runs layout and then
     * posts the manifest edit.
     */
    var value = 0
        set(value) {
            var value = value
            if (field == value) {
                return
            }
            field = value
            if (value < minValue) {
                value = minValue
            }
            if (value > maxValue) {
                value = maxValue
            }
            field = value
            layout()
            // Pixels become meters; for example 300 px at 2.5 pixels per meter gives 120.0, which
            // is stored as 120 (toInt truncates).
            val horizonLevelMeters = value / landscape.landscapeView.getPixelsPerMeter()
            val mainInfo = landscape.requireInfo().mainInfo
            val manifest = mainInfo.manifest
            // Manifest and meters are read into locals first, so the main-thread block uses the
            // values from this change.
            Clock.mainThread.post {
                manifest.modifySealed {
                    manifest.defaultView.horizonLevel = horizonLevelMeters.toInt()
                }
                mainInfo.requestDelta().manifest = true
                mainInfo.apply()
            }
        }

    private fun reflectPress(localPoint: Point2) {
        val point = Point2()
        point.copyFrom(localPoint)
        // The press point is converted in place into landContainer space; only its y becomes the
        // new value.
        landContainer.globalToLocal(point, point)
        this.value = point.values[1].toInt()
        // Label and bottom bar stay hidden while dragging; onTouchEnd shows them again.
        messageLabel.isVisible = false
        screen.bottomContainer.isVisible = false
    }

    /**
     * Undoes doGlStart: restores visibility, transform, sky masking and the saved flags, detaches
     * the listener and removes the three added children.
     */
    override fun doGlFinish() {
        screen.topBarContainer.isVisible = true
        landscapeNest.setTransformEnabled(true)
        landscape.landscapeView.setSkyAutoMasked(true)
        landscape.context.setParallaxEnabled(oldIsParallaxEnabled)
        landscape.landscapeView.setUserPanEnabled(oldToFitViewportWidth)
        screen.setGlassVisible(false)
        screen.removeChild(levelQuad)

        thumb.onMotion.remove(onMotionSignal)
        screen.removeChild(thumb)
        screen.removeChild(messageLabel)
    }

    override fun doGlStart() {
        super.doGlStart()
        screen.topBarContainer.isVisible = false
        landscapeNest.setTransformEnabled(false)
        landscape.landscapeView.setSkyAutoMasked(false)
        // The current flags are read before disabling so doGlFinish can restore them.
        oldIsParallaxEnabled = landscape.context.isParallaxEnabled()
        landscape.context.setParallaxEnabled(false)
        val landscapeView = landscape.landscapeView
        oldToFitViewportWidth = landscapeView.isUserPanEnabled()
        landscapeView.setUserPanEnabled(false)

        screen.setGlassVisible(true, 2)

        // New children are inserted relative to the glass: levelQuad right above it, then the
        // label, then the thumb on top.
        var glassIndex = screen.children.indexOf(glass)
        levelQuad.color = 0x73D569
        levelQuad.alpha = 0.5f


        screen.addChildAt(levelQuad, glassIndex + 1)

        val thumbSymbol = "horizon_bubble"
        thumb = WeatherStage.instance.requireTexturePool().getRequiredImage(thumbSymbol)
        thumb.pivotX = thumb.requireSubTexture().frame.width / 2
        thumb.pivotY = thumb.requireSubTexture().frame.height / 2
        thumb.isInteractive = true
        thumb.onMotion.add(onMotionSignal)

        screen.addChildAt(messageLabel, glassIndex + 2)
        glassIndex += 3

        screen.addChildAt(thumb, glassIndex)

        minValue = 0
        // The level can range over the whole landscape height, from 0 to landscapeHeight pixels.
        maxValue = landscapeView.landscapeHeight.toInt()

        val manifest = landscapeView.viewInfo.manifest
        // The stored level is in meters and is scaled back to pixels here.
        val viewValue = (manifest.horizonLevel * landscapeView.getPixelsPerMeter()).toInt()
        p("view.manifest.level=" + viewValue)
        // A negative stored level falls back to 80% of the height, e.g. 1000 gives 800; this
        // assignment also runs layout and posts the manifest update.
        value = if (viewValue < 0) (maxValue * 0.80f).toInt() else viewValue

        Clock.mainThread.post {
            host.requestSave()
        }
    }

    override fun doLayout() {
        val thumbX = 0f
        val thumbY = 0f
        val local = Point2(thumbX, thumbY)
        thumb.globalToLocal(local, local)
        val hitX = local.values[0]
        // The hit area spans the full screen width at the thumb's height, so a press anywhere
        // along that row reaches the thumb.
        thumb.hitRect = Rect2(hitX, 0f, screen.width, thumb.height)
        val landscapeView = landscape.landscapeView
        val transform = LandscapeTransform()
        // Fits the whole landscape on screen with no pan; e.g. a 1000x600 screen and a 2000x1000
        // landscape give min(0.5, 0.6) = 0.5.
        transform.scale = min(screen.width / landscapeView.landscapeWidth, screen.height / landscapeView.landscapeHeight)
        transform.pan.values[0] = 0f
        transform.pan.values[1] = 0f
        landscapeView.setTransform(transform)
        val point = Point2()
        val linePoint = lastPressPoint
        if (linePoint != null) {
            point.copyFrom(linePoint)
            screen.globalToLocal(point, point)
            thumb.x = point.values[0]
        } else {
            thumb.x = screen.width / 2
        }
        point.values[0] = 0f
        point.values[1] = value.toFloat()
        // The value row is mapped to screen coordinates; the quad covers from there down to the
        // nest's bottom, and the thumb is centered on it.
        landContainer.localToGlobal(point, point)
        levelQuad.x = 0f
        levelQuad.y = point.values[1]
        levelQuad.setSize(screen.width, landscapeNest.height - point.values[1])
        thumb.y = point.values[1]

        val label = messageLabel
        label.validate()
        label.x = screen.width / 2 - label.width / 2
        // The label sits right above the thumb, whose pivot is at its center, hence half its
        // height.
        label.y = point.values[1] - thumb.height / 2 - label.height

        // The label is pushed up so its bottom never passes the bottom container minus the HUD
        // padding.
        val bottom = screen.bottomContainer.y - screen.baseHudPadding
        if (label.y + label.height > bottom) {
            label.y = bottom - label.height
        }
    }

    private val messageLabel: RsButton by lazy {
        val button = RsButton().apply {
            name = "message-label"
            init()
            getOrCreateLabel().text = Localizer.translate("Set horizon level")
        }

        button
    }
}
