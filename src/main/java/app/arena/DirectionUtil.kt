package app.arena

import geometry.Point2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Eight-way angles in degrees (multiples of 45) used by walks and turns: 0 right, 90 down (front),
 * 180 left, 270 up (back); and their links to the 1..4 directions of util.DirectionUtils.
 */
object DirectionUtil {

    /** Snaps an angle in degrees to the nearest eight-way angle in 0..315. */
    fun angleToDirection(degrees: Float): Int {
        val snapped = (degrees / 45f).roundToInt() * 45
        return (snapped % 360 + 360) % 360
    }

    /** The eight-way angle of a direction: 1 left 180, 2 right 0, 3 up 270, 4 down 90. */
    fun directionToAngle(direction: Int): Int {
        return when (direction) {
            1 -> 180
            3 -> 270
            4 -> 90
            else -> 0
        }
    }

    /** Along the x axis (0 or 180). */
    fun isHorizontal(angle: Int): Boolean = angle % 180 == 0

    /** Along the depth axis (90 or 270). */
    fun isVertical(angle: Int): Boolean = angle % 180 == 90

    /** Along an axis, not diagonal. */
    fun isStraight(angle: Int): Boolean = angle % 90 == 0

    /**
     * The animation name part for an angle, as the clips are named facing right (a left-facing walker plays them
     * mirrored): 0 and 180 "0", 45 and 135 "45" (down, toward the viewer), 90 "90", 225 and 315 "from_45" (up,
     * away), 270 "from_90".
     */
    fun suffix(angle: Int): String = when ((angle % 360 + 360) % 360) {
        45, 135 -> "45"
        90 -> "90"
        225, 315 -> "from_45"
        270 -> "from_90"
        else -> "0"
    }

    /** The side an angle faces: 1 left for angles between 90 and 270 exclusive, else 2 right. */
    fun facingSide(angle: Int): Int = if (angle > 90 && angle < 270) 1 else 2

    /** The signed shortest turn from one angle to another, in -180..179. */
    fun angleBetween(from: Int, to: Int): Int = ((to - from) % 360 + 540) % 360 - 180

    /** The index 0..7 of an eight-way angle. */
    fun toLegIndex(angle: Int): Int = ((angle % 360 + 360) % 360) / 45

    /** The idle animation name part and the facing side (1 or 2) for an angle. */
    fun toIdleDirection(angle: Int): Pair<String, Int> = Pair(suffix(angle), facingSide(angle))

    /** The unit vector of an angle in image coordinates (y grows downwards). */
    fun toVector(angle: Int): Point2 {
        val radians = Math.toRadians(angle.toDouble())
        return Point2(cos(radians).toFloat(), sin(radians).toFloat())
    }

    /** The eight ways, in the order of their angles from 0. */
    enum class Direction { RIGHT, DOWN_RIGHT, DOWN, DOWN_LEFT, LEFT, UP_LEFT, UP, UP_RIGHT }

    /** Whether an eight-way angle lies along an axis or on a diagonal. */
    enum class Variant { STRAIGHT, DIAGONAL }

    fun directionOf(angle: Int): Direction = Direction.values()[toLegIndex(angle)]

    fun variantOf(angle: Int): Variant = if (isStraight(angle)) Variant.STRAIGHT else Variant.DIAGONAL

    /** The unit step of an angle, as [toVector]. */
    fun offsetOf(angle: Int): Point2 = toVector(angle)

    /** Whether an angle lies between two axes (45, 135, ...). */
    fun isDiagonal(angle: Int): Boolean = !isStraight(angle)

    /** Whether an angle lies along an axis or on a diagonal, as the walk offsets are keyed. */
    enum class AngleKind { STRAIGHT, DIAGONAL }

    /** Whether a walker faces the viewer (angles 0 to 180) or away. */
    enum class Side { FRONT, BACK }

    /** The side an angle faces: 1 left, 2 right, as [facingSide]. */
    fun getSide(angle: Int): Int = facingSide(angle)

    /** A random neighbour of an eight-way angle, 45 degrees either way. */
    fun pickNextAngle(angle: Int): Int = ((angle + if (kotlin.random.Random.nextBoolean()) 45 else -45) % 360 + 360) % 360
}
