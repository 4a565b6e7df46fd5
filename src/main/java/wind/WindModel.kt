package wind

import id.LandscapeContext
import rs.core.event.EventSignal
import scene.UpdateDelta

/** The landscape's wind: its speed (m/s, NaN until attached) read from the context's weather; onChange fires when it changes. */
class WindModel {
    val onChange = EventSignal()

    private var context: LandscapeContext? = null
    private var speed = Float.NaN
    private var play = false
    private var changedWhilePaused = false

    private val contextListener: (Any?) -> Unit = { value ->
        val delta = value as? UpdateDelta
        if (delta == null || delta.all || delta.weather) update()
    }

    fun attach(context: LandscapeContext) {
        this.context?.onChange?.remove(contextListener)
        this.context = context
        context.onChange.add(contextListener)
        update()
    }

    fun getSpeed(): Float = speed

    /** A paused model keeps its speed current but tells listeners only when play resumes. */
    fun setPlay(value: Boolean) {
        play = value
        if (play && changedWhilePaused) {
            changedWhilePaused = false
            onChange.dispatch(this)
        }
    }

    private fun update() {
        val value = context?.weather?.current?.windSpeed ?: Float.NaN
        if (value == speed || (value.isNaN() && speed.isNaN())) return
        speed = value
        if (play) onChange.dispatch(this) else changedWhilePaused = true
    }

    fun dispose() {
        context?.onChange?.remove(contextListener)
        context = null
    }

    /** Forms the landscapes' parts read the model by. */
    val changeSignal: EventSignal get() = onChange

    val speedMs: Float get() = speed
}
