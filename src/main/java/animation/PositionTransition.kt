package animation

import runtime.ValueWrapper

/** Moves a point (x, y) from start to end by a progress 0..1 given with setValue. */
class PositionTransition(private val x: ValueWrapper<Float>, private val y: ValueWrapper<Float>) {
    private val start = FloatArray(2)
    private val end = FloatArray(2)

    fun setStart(x: Float, y: Float) {
        start[0] = x
        start[1] = y
    }

    fun setEnd(x: Float, y: Float) {
        end[0] = x
        end[1] = y
    }

    fun setValue(progress: Float) {
        x.set(start[0] + (end[0] - start[0]) * progress)
        y.set(start[1] + (end[1] - start[1]) * progress)
    }
}
