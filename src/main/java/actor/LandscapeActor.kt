package actor

import app.landscape2.LandscapeView
import rs.lib.mp.pixi.DisplayObject
import scene.UpdateDelta
import rs.core.event.DeltaEvent

/**
 * A landscape actor that travels the landscape under its own power (a train and its cars): it
 * keeps a state, sets off towards a cruise speed, leaves the landscape past the edges of its
 * visible range, tints itself for the landscape's light and plays sounds where it stands.
 */
open class LandscapeActor(landscapeView: LandscapeView, dob: DisplayObject) :
    yo.lib.mp.gl.landscape.actor.LandscapeActor(landscapeView, dob) {
    private var actorState = 0

    /** What the actor does now, in its own numbering (0: on the move). */
    var state: Int
        @JvmName("stateValue") get() = getState()
        @JvmName("assignState") set(value) = setState(value)

    open fun getState(): Int = actorState

    open fun setState(value: Int) {
        actorState = value
    }

    /** The largest acceleration of a move, pixels per ms²; [start] sets it as the acceleration. */
    var accelerationLimit = 0f

    open val defaultAx: Float
        get() = accelerationLimit

    /** The speed [start] brings the actor to, pixels per ms. */
    var cruiseVx = 0f

    /** Width of the strip, centred on the landscape, where the actor is seen: it exits past its edges. */
    var visibleRange = 0f

    val leftEdge: Float
        get() = (landscapeView.landscapeWidth - visibleRange) / 2

    val rightEdge: Float
        get() = (landscapeView.landscapeWidth + visibleRange) / 2

    /** Half the landscape's width: how far past an edge a passing sound fades. */
    val halfWidth: Float
        get() = landscapeView.landscapeWidth / 2f

    /** Sets off: on the move (state 0). */
    open fun start() {
        state = 0
    }

    /** Plays the sound at [path] once, panned where the actor stands. */
    fun playSound(path: String, volume: Float) {
        context.soundManager?.play(path, volume, getSoundPan(), 0)
    }

    private val onContextChange: (Any?) -> Unit = { e ->
        val delta = (e as? DeltaEvent)?.delta as? UpdateDelta
        if (delta != null && !isDisposed) doUpdate(delta)
    }

    /** A change of the landscape's context: the light changing (or all) tints the actor again. */
    open fun doUpdate(delta: UpdateDelta) {
        if (delta.all || delta.light) doColorTransform()
    }

    /** Tints the actor for the landscape's light: on its first frame on stage and whenever the light changes. */
    open fun doColorTransform() {}

    /** Set on stage: the first frame tints, once the subclasses' own stage setup has run. */
    private var tintPending = false

    override fun doStageAdded() {
        super.doStageAdded()
        context.onChange.add(onContextChange)
        tintPending = true
    }

    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)
        if (tintPending && stage != null) {
            tintPending = false
            doColorTransform()
        }
    }

    override fun doStageRemoved() {
        context.onChange.remove(onContextChange)
        super.doStageRemoved()
    }
}
