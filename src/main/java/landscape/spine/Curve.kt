package landscape.spine

/** A value that runs from [start] to [end] (a constant when only [start] is given). */
class Curve(val start: Float, val end: Float = start) {
    /** The value for a leg: [start] for the left leg (1), [end] for the right (2). */
    fun evaluate(leg: Int): Float = if (leg == 2) end else start
}
