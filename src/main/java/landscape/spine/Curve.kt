package landscape.spine

/** A value that runs from [start] to [end] (a constant when only [start] is given). */
class Curve(val start: Float, val end: Float = start)
