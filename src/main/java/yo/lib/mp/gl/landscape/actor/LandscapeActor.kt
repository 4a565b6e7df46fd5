/*
 * Binds an actor to a landscape view, so that its play state, clock, distance, projector and
 * weather all come from that view and its context. Play state is recomputed from four inputs:
 * being on a stage, the actor's own play flag, the context's play flag and the simulation flag.
 * Adding to a stage subscribes to the context's play changes and takes the engine clock as ticker,
 * and removal undoes both and forces play off, so the two stage callbacks must stay paired.
 */
package yo.lib.mp.gl.landscape.actor

import id.LandscapeContext
import app.landscape2.LandscapeView
import rs.core.event.EventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorProjector
import rs.lib.mp.pixi.DisplayObject
import time.units.DelegateFactory
import weather.WorldContext
import yo.lib.mp.model.landscape.LandscapeInfo

open class LandscapeActor(var landscapeView: LandscapeView, context: DisplayObject?) : Actor(context) {
    private var isInsideStageAdded = false

    private var _projector: ActorProjector? by DelegateFactory.property(null)

    /**
     * While a simulation plays, the actor stays out of play state; each change of this flag
     * recomputes it.
     */
    override var isPlaySimulation by DelegateFactory.observable(false) {
        updatePlayState()
    }

    private val onStagePlayChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Events that arrive after disposal are dropped, so a disposed actor never changes its
            // play state.
            if (isDisposed) {
                return
            }
            handleStagePlayChange()
        }
    }

    private fun handleStagePlayChange() {
        updatePlayState()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updatePlayState()
        val context = landscapeView.context
        context.onPlayChange.add(onStagePlayChange)
        ticker = context.engine.clock
    }

    override fun doStageRemoved() {
        // The stage is cleared only after this returns, so the state with the stage gone is set here: no play.
        isPlayState = false
        landscapeView.context.onPlayChange.remove(onStagePlayChange)
        ticker = null
        super.doStageRemoved()
    }

    val context: LandscapeContext
        get() = landscapeView.context

    override var distanceMeters: Float
        get() {
            var result: Float = super.distanceMeters
            // NaN means no distance was set, so it is derived: worldZ 200 with an overlay scale of
            // 2 gives 100.
            if (result.isNaN())
                result = worldZ / landscapeView.getOverlayEffect().scale
            return result
        }
        set(value) {
            super.distanceMeters = value
        }

    fun getLandscape() = landscapeView.landscape

    fun getLandscapeInfo(): LandscapeInfo {
        return getLandscape().requireInfo()
    }

    val landscapeVectorScale: Float
        get() = landscapeView.getPixelsPerMeter()

    override var projector
        get() = _projector ?: if (landscapeView.hasEffectLayer()) ActorProjector(landscapeView.getOverlayEffect()) else null
        set(value) {
            _projector = value
        }

    open val weather: WorldContext
        get() = landscapeView.context.weather

    override fun updatePlayState() {
        isPlayState = (stage != null && isPlay && landscapeView.context.isPlay() && !isPlaySimulation)
    }
}
