package landscape.spine

/** A value that runs from [start] to [end] (a constant when only [start] is given). */
class Curve(val start: Float, val end: Float = start) {
    /** A pair of values (x, y) as start and end. */
    constructor(p: geometry.Point2) : this(p.x, p.y)

    /** The value for a leg: [start] for the left leg (1), [end] for the right (2). */
    fun evaluate(leg: Int): Float = if (leg == 2) end else start
}
