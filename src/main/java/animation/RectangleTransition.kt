package animation

import runtime.ValueWrapper

/** Moves and resizes a rectangle (x, y, width, height) from start to end by a progress 0..1 given with setValue. */
class RectangleTransition(
    private val x: ValueWrapper<Float>,
    private val y: ValueWrapper<Float>,
    private val width: ValueWrapper<Float>,
    private val height: ValueWrapper<Float>,
) {
    private val start = FloatArray(4)
    private val end = FloatArray(4)

    fun setStart(x: Float, y: Float, width: Float, height: Float) {
        start[0] = x
        start[1] = y
        start[2] = width
        start[3] = height
    }

    fun setEnd(x: Float, y: Float, width: Float, height: Float) {
        end[0] = x
        end[1] = y
        end[2] = width
        end[3] = height
    }

    fun setValue(progress: Float) {
        val targets = arrayOf(x, y, width, height)
        for (i in 0 until 4) targets[i].set(start[i] + (end[i] - start[i]) * progress)
    }
}
