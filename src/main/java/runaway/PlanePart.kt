/*
 * Builds a plane from a named symbol in PlanesPart's sprite tree and wraps it in an Actor owned by
 * PlanesPart's container. A ticker listener advances the actor and the optional Script each frame
 * and makes the top light blink. updateLights tints the body and skin with the ground colour, and
 * shows the top, tail, cabin and wing lights only at night. The wing light is green or red
 * depending on flip, and a flip listener re-tints it. setScript replaces the running script,
 * cancelling the previous one, and the play state follows visibility.
 */
package runaway

import time.Clock
import debug.DebugFlags
import color.multiply
import color.setColor
import app.landscape2.LandscapePart
import id.LandscapeContext
import scene.UpdateDelta
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Sprite
import script.Script

class PlanePart(private val symbolId: String) : LandscapePart() {
    private lateinit var body: Sprite
    private var top: DisplayObject? = null
    lateinit var actor: Actor
        private set
    private var script: Script? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: Sprite? = null
    private lateinit var closeWingLight: Sprite
    private var skin: DisplayObject? = null

    /**
     * The listener is kept in a field so the same instance can be removed in removeSprite.
     */
    private val flipXListener: () -> Unit = { updateLights() }

    val planesPart: PlanesPart
        get() {
            // The grandparent is cast, so a grandparent that is not a PlanesPart throws
            // ClassCastException.
            return requireParent2().parent as PlanesPart
        }

    fun isBoing(): Boolean = symbolId == "Boing1"

    fun setSkin(m: DisplayObject?) {
        skin = m
    }

    private fun updateLights() {
        // Returns early while detached, for example when a flip event fires after detach.
        if (!attached) return
        val dob = actor.content as DisplayObjectContainer
        val night = context.lightModel.isNight()
        applyGroundColor(body, 200f)
        top?.let { applyGroundColor(it, 200f) }
        skin?.let { applyGroundColor(it, 200f) }
        // A child named "skin" is tinted too, in addition to any object passed to setSkin.
        dob.getChildByNameOrNull("skin")?.let { applyGroundColor(it, 200f) }
        // One sky transform, filled for distance 200 and "light", is shared by the top light and
        // the wing light.
        val sky = requireStage2().requestColorTransform()
        LandscapeContext.findColorTransform(context, sky, 200f, "light")
        topLight?.let { light ->
            light.setVisible(night)
            if (night) {
                DisplayUtil.setColorTransform2(light, sky)
            }
        }
        tailSpot?.let { spot ->
            spot.setVisible(night)
            val spotContainer = spot as DisplayObjectContainer
            // checkNotNull throws if either child is missing. Both children stay hidden, so night
            // only toggles the spot container.
            val lightMc = checkNotNull(spotContainer.getChildByNameOrNull("light_mc"))
            val maskMc = checkNotNull(spotContainer.getChildByNameOrNull("mask_mc"))
            lightMc.setVisible(false)
            maskMc.setVisible(false)
        }
        cabinLight?.let { light ->
            light.setVisible(night)
            if (night) applyColor(light, 200f, "light")
        }
        closeWingLight.setVisible(night)
        // Green wing light when facing one way, red when flipped
        val wingColor = if (!actor.isFlipX()) 0xff00 else 0xff0000
        // A second transform: the wing colour multiplied by the sky, so the wing light dims with
        // the ambient light.
        val lightC = requireStage2().requestColorTransform()
        lightC.setColor(wingColor)
        lightC.multiply(sky)
        DisplayUtil.setColorTransform2(closeWingLight, lightC)
    }

    override fun doAttachSprite() {
        // This is the same grandparent as planesPart, and checkNotNull throws if there is no
        // parent.
        val planes = checkNotNull(parent).parent as PlanesPart
        val spriteTree = planes.spriteTree ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
        val dob = spriteTree.createDisplayObjectByName(symbolId)
        // A missing symbol is logged with severe, and the method returns without setting actor or
        // sprite.
        if (dob == null) {
            severe("PlanePart.doAttachDob() failed to create dob, symbolId=$symbolId")
            return
        }
        // data points back to this part, so code holding the Actor can reach it.
        actor = Actor(dob).also { it.data = this }
        sprite = dob
        val dobc = dob as DisplayObjectContainer
        // body and closeWingLight are cast as non-null and throw if absent. top and the other
        // lights may be null.
        body = spriteTree.addChildByKey(dobc, "body_mc") as Sprite
        top = spriteTree.addChildByKey(dobc, "top")
        topLight = spriteTree.addChildByKey(dobc, "topLight_mc")
        tailSpot = spriteTree.addChildByKey(dobc, "tailSpot_mc")
        cabinLight = spriteTree.addChildByKey(dobc, "cabinLight_mc") as Sprite?
        closeWingLight = spriteTree.addChildByKey(dobc, "closeWingLight_mc") as Sprite
        // Looks up the top light again under the same key; checkNotNull throws if it is missing,
        // and its visibility is inverted. While not paused, the tick listener resets it every
        // frame by the blink rule.
        val topLight: DisplayObject = checkNotNull(spriteTree.addChildByKey(dobc, "topLight_mc"))
        topLight.setVisible(!topLight.isVisible())
        actor.setWidth(body.getWidth())
        planes.container.addChild(actor)
        // Both lights start hidden, and the updateLights call below shows them again at night.
        closeWingLight.setVisible(false)
        cabinLight?.let { light ->
            light.setVisible(false)
        }
        // The flip listener is registered before the first updateLights, so later flips re-tint
        // the wing light.
        actor.onFlipX.add(flipXListener)
        updateLights()
    }

    override fun removeSprite() {
        // Throws if there is no sprite or it has no parent. The actor is detached separately,
        // since it was added to PlanesPart's container.
        val dob = checkNotNull(sprite)
        checkNotNull(dob.parent).removeChild(dob)
        actor.onFlipX.remove(flipXListener)
        actor.parent?.removeChild(actor)
    }

    override fun onAttach() {
        context.engine.ticker.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.ticker.onTick.remove(tickListener)
        // The script is cancelled, so it stops with the part instead of outliving it.
        script?.cancel()
        script = null
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Only updates flagged all or light change the colours.
        if (!delta.all && !delta.light) return
        updateLights()
    }

    override fun onSetVisible(z: Boolean) {
        script?.setPlay(z)
    }

    /**
     * Walks the whole skin subtree and sets each label's scaleX to 1 when the actor is flipped and
     * -1 otherwise.
     */
    fun flipSkinLabels() {
        val skin = (actor.content as DisplayObjectContainer).getChildByNameOrNull("skin")
        if (skin is DisplayObjectContainer) {
            flipLabels(skin)
        }
    }

    private fun flipLabels(container: DisplayObjectContainer) {
        val children = container.getChildren()
        for (m in children) {
            if ("label" == m.name) {
                m.scaleX = if (actor.isFlipX()) 1f else -1f
            }
            // A tailLabel's inner "label" is set if present, otherwise the tailLabel itself.
            // Because it is also a container, the recursion below visits the inner label again
            // with the same value.
            if ("tailLabel" == m.name) {
                val tailLabel = m as DisplayObjectContainer
                (tailLabel.getChildByNameOrNull("label") ?: tailLabel).scaleX = if (actor.isFlipX()) 1f else -1f
            }
            if (m is DisplayObjectContainer) {
                flipLabels(m)
            }
        }
    }

    /**
     * The previous script is cancelled before the swap. Play state is set before start, so a
     * hidden plane's script starts paused.
     */
    fun setScript(script: Script) {
        this.script?.cancel()
        this.script = script
        script.setPlay(isPlay())
        script.start()
    }

    private val tickListener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            val dt = context.engine.ticker.delta
            if (!DebugFlags.isPaused) {
                // Top light blinks for 50 ms of every second
                val topLight = checkNotNull((actor.content as DisplayObjectContainer).getChildByNameOrNull("topLight_mc"))
                // Clock time is scaled by timeSpeed. For example, at speed 1 a reading of 12030
                // gives a remainder of 30, so the light shows. While paused, the last visibility
                // stays.
                topLight.setVisible(Clock.now().toDouble() / DebugFlags.timeSpeed % 1000 < 50.0)
            }

            // The actor moves before the script, so the script acts on this frame's position.
            actor.tick(dt)
            script?.tick(dt)
        }
    }
}
