package animation

import runtime.ValueWrapper

/** Drives one value (an alpha) from start to end by a progress 0..1 given with setValue. */
class AlphaTransition(private val target: ValueWrapper<Float>) {
    private var start = 0f
    private var end = 1f

    fun setStart(value: Float) {
        start = value
    }

    fun setEnd(value: Float) {
        end = value
    }

    fun setValue(progress: Float) {
        target.set(start + (end - start) * progress)
    }
}
