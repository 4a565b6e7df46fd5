/*
 * Tints a landscape part for the current season and, when the part is interactive, turns taps on
 * its sprite into signals. On attach, the sprite container gets its interactive flag, an optional
 * hit rectangle and a tap listener whose events go out through eventDispatcher. onUpdate reruns
 * the snow pass only for full or season updates. The snow pass has two modes. A sprite with a snow
 * child toggles that child and colours snow and body separately, while a sprite without one is
 * colour-transformed as a whole under a ground name.
 */
package app.season.landscape

import scene.UpdateDelta
import geometry.Rect2
import app.skin.TapListener
import app.landscape2.LandscapePart
import rs.core.event.BooleanSignal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent

open class SeasonalLandscapePart(id: String, distance: Float) : LandscapePart(id) {
    /**
     * Read at attach and at detach. Detach is keyed on the flag's current value, so it mirrors
     * attach only while the flag keeps the value it had when attached.
     */
    var interactive = false
    private var snowVisible = false
    var winterEnabled = false
    var hitRect: Rect2? = null
    val eventDispatcher = BooleanSignal()
    var groundName = "ground"
    /**
     * NaN means no override; any other value is written to the sprite's alpha, but only in the
     * whole-sprite tint mode.
     */
    var alphaOverride = Float.NaN

    private val interactionController = TapListener()
    private val interactionListener = object : TapListener.TapHandler {
        override fun handle(e: PointerEvent) {
            eventDispatcher.dispatch(e)
        }
    }

    init {
        this.distance = distance
    }

    override fun onAttach() {
        val displayObject = sprite ?: return
        if (displayObject is DisplayObjectContainer) {
            displayObject.isInteractive = interactive
            if (interactive) {
                hitRect?.let {
                    displayObject.hitRect = it
                }
                interactionController.attach(displayObject, interactionListener)
            }
        }
        updateSnowState()
    }

    override fun onDetach() {
        if (interactive) {
            interactionController.detach()
        }
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Other kinds of change leave the snow and tint state as it was.
        if (!delta.all && !delta.season) return
        updateSnowState()
    }

    protected open fun updateSnowState() {
        val displayObject = sprite ?: return
        // Local copy, so switching to "snow" here does not overwrite the configured groundName
        // field.
        var groundName = groundName
        // The forced flag works in any season, while winterEnabled alone needs the context season
        // to be "winter".
        if (snowVisible || (winterEnabled && context.seasonId == "winter")) {
            groundName = "snow"
        }
        val container = getContainer()
        // Names ending in "_mc" are tried first, then the plain names.
        var snow = container.getChildByNameOrNull("snow_mc")
        if (snow == null) {
            snow = container.getChildByNameOrNull("snow")
        }
        if (snow != null) {
            var ground = container.getChildByNameOrNull("body_mc")
            if (ground == null) {
                ground = container.getChildByNameOrNull("body") as DisplayObject
            }
            // In this mode winterEnabled plays no part: the snow child shows in winter or when
            // forced.
            val snowSeason = context.seasonId == "winter"
            snow.isVisible = snowVisible || snowSeason
            // Without snow only the body is coloured; with snow both the snow child and the body
            // are.
            if (!snowVisible && !snowSeason) {
                applyGroundColor(ground, resolveDistance())
                return
            }
            applyColor(snow, resolveDistance(), "snow")
            applyGroundColor(ground, resolveDistance())
            return
        } else {
            if (!alphaOverride.isNaN()) {
                displayObject.alpha = alphaOverride
            }
            val colorTransform = displayObject.requestColorTransform()
            context.updateColorTransform(colorTransform, resolveDistance(), groundName)
            displayObject.applyColorTransform()
        }
    }

    /**
     * Only stores the flag; the sprite changes on the next updateSnowState, run from attach or a
     * season update.
     */
    fun setSnowVisible(visible: Boolean) {
        snowVisible = visible
    }

    @JvmName("setAlphaOverrideValue")

    fun setAlphaOverride(value: Float) {
        alphaOverride = value
    }

    /** Whether the part still waits to be attached (its preload not done yet). */
    fun isPending(): Boolean = !attached

    /** Frees and drops what sits on the part (a bench's seats) when it is disposed. */
    protected open fun clearSeats() {}

    /**
     * The only cleanup here is the clearSeats hook.
     */
    override fun onDispose() {
        clearSeats()
    }
}
