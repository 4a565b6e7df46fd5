package landscape.clouds

import rs.core.event.DeltaEvent
import scene.UpdateDelta
import util.Bounds

/* The clouds' settings and the controllers of their field and state. */

/** A kind of cloudy sky: its clouds keep [offset] px from the sky's edge, [density] per 20000 px². */
class CloudTemplate(val offset: Float, val density: Float)

object CloudsDefaults {
    /** The depths the clouds float at: the nearest 4 times the size of those at 4000. */
    fun pseudoZRange(): Bounds = Bounds(1000f, 20000f)
}

/** The controller of a cloud field's clouds. */
class CloudController(private val field: CloudField) {
    fun dispose() {}
}

/** An effect shown on a cloud. */
class CloudEffect {
    fun dispose() {}
}

/**
 * Follows the landscape's weather for the clouds of [part]: when its cloud mode changes, the
 * weather model's cloud transition goes from the old mode (left) to the new one (right) over
 * [DURATION_MS] while the landscape plays (at once while it does not), and the sky re-applies it.
 */
class CloudsStateController(private val part: CloudsPart) {
    private val context = part.context
    private val transition = context.weatherModel.transition
    private var playing = false
    private val contextListener: (Any?) -> Unit = { e ->
        val delta = (e as? DeltaEvent)?.delta as? UpdateDelta
        if (delta != null && (delta.all || delta.weather)) onWeather()
    }
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    init {
        context.onChange.add(contextListener)
        context.engine.clock.onTick.add(tickListener)
        val mode = context.weather.sky.clouds.mode
        transition.clouds.left.mode = mode
        transition.clouds.right.mode = mode
    }

    fun setPlaying(value: Boolean) {
        playing = value
    }

    private fun onWeather() {
        val mode = context.weather.sky.clouds.mode
        if (mode == transition.clouds.right.mode) return
        transition.clouds.left.mode = transition.clouds.right.mode
        transition.clouds.right.mode = mode
        transition.progress = 0f
        if (!playing) finish()
    }

    private fun tick(dt: Long) {
        if (!playing || transition.clouds.left.mode == transition.clouds.right.mode) return
        transition.progress = (transition.progress + dt.toFloat() / DURATION_MS).coerceAtMost(1f)
        if (transition.progress >= 1f) finish() else changed()
    }

    private fun finish() {
        transition.clouds.left.mode = transition.clouds.right.mode
        transition.progress = 0f
        changed()
    }

    /** The context announces that its weather transition moved (a delta with no other change). */
    private fun changed() = context.dispatchDelta(UpdateDelta())

    fun dispose() {
        context.onChange.remove(contextListener)
        context.engine.clock.onTick.remove(tickListener)
    }

    companion object {
        const val DURATION_MS = 3000f
    }
}
