package grandpa

import geometry.Line
import geometry.Point2

/* The forms grandpa's mushroom walk calls `geometry.Line` by. */

/** Moves the end [f] units further along the line. */
internal fun Line.extend(f: Float) = extendEnd(f)

internal fun Line.getEnd(): Point2 = end

/** Scales the line's length by [f], keeping its start. */
internal fun Line.scaleBy(f: Float) = setLength(f)

/** The vector from start to end. */
internal fun Line.getVector(): Point2 = getDirection()

internal fun Line.reverse() = swapEnds()

/** The point's components (x, z). */
internal fun Point2.values(): FloatArray = values
