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

/**
 * Actor bound to a LandscapeView; play state also follows the landscape context's play flag while
 * on stage.
 */
open class LandscapeActor(var landscapeView: LandscapeView, context: DisplayObject?) : Actor(context) {
    private var isInsideStageAdded = false

    private var _projector: ActorProjector? by DelegateFactory.delegate(null)

    override var isPlaySimulation by DelegateFactory.observable(false) {
        updatePlayState()
    }

    private val onStagePlayChange = object : EventListener {
        override fun onEvent(event: Any?) {
            // Events can still arrive after disposal; ignore them rather than touch a disposed
            // actor.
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
        val context = landscapeView.getContext()
        context.getOnPlayChange().add(onStagePlayChange)
        setTicker(context.engine.ticker)
    }

    override fun doStageRemoved() {
        // Recomputed before detaching so the state reflects stage being gone.
        updatePlayState()
        landscapeView.getContext().getOnPlayChange().remove(onStagePlayChange)
        setTicker(null)
        super.doStageRemoved()
    }

    val context: LandscapeContext
        get() = landscapeView.getContext()

    override var distanceMeters: Float
        get() {
            var result: Float = super.distanceMeters
            // NaN means no explicit distance was set; fall back to worldZ converted to meters by
            // the overlay effect scale.
            if (result.isNaN())
                result = worldZ / landscapeView.getOverlayEffect().unitsPerMeter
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
        get() = landscapeView.getContext().getWeather()

    override fun updatePlayState() {
        // Plays only while on stage, enabled itself, the landscape context is playing, and not in
        // simulation mode.
        setPlayState(stage != null && isPlay && landscapeView.getContext().isPlay() && !isPlaySimulation)
    }
}
