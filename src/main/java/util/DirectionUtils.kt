package util

import random.RandomSource

// Directions are Ints: 1 left, 2 right, 3 up (back, toward the far levels), 4 down (front);
// 0 means no direction.
object DirectionUtils {

  // -1 for left and up, 1 for right and down, 0 for no direction
  @JvmStatic
  fun sign(direction: Int): Float {
    return when (direction) {
      1, 3 -> -1.0f
      2, 4 -> 1.0f
      else -> 0.0f
    }
  }

  // Left and right swap, as do up and down; 0 stays 0
  @JvmStatic
  fun opposite(direction: Int): Int {
    return when (direction) {
      1 -> 2
      2 -> 1
      3 -> 4
      4 -> 3
      else -> direction
    }
  }

  // Left or right, with equal chance
  @JvmStatic
  fun randomDirection(): Int {
    return if (RandomSource.nextBoolean()) 1 else 2
  }

  // The name used in animation and log names, e.g. "start_" + toName(1) is "start_left"
  @JvmStatic
  fun toName(direction: Int): String {
    return when (direction) {
      1 -> "left"
      2 -> "right"
      3 -> "up"
      4 -> "down"
      else -> "none"
    }
  }

  // Left for a negative x, right for a positive x, 0 for zero or NaN
  @JvmStatic
  fun fromX(x: Float): Int {
    return if (x < 0.0f) 1 else if (x > 0.0f) 2 else 0
  }

  // Up for a negative y, down for a positive y, 0 for zero or NaN
  @JvmStatic
  fun fromSignY(y: Float): Int {
    return if (y < 0.0f) 3 else if (y > 0.0f) 4 else 0
  }

  // A direction that changes level: up (3) or down (4)
  @JvmStatic
  fun isValid(direction: Int): Boolean {
    return direction == 3 || direction == 4
  }

  // Any of the four directions; 0 and other values are none
  @JvmStatic
  fun isLegal(direction: Int): Boolean {
    return direction in 1..4
  }

  // A facing left or right: 1 and 2 stay, any other value becomes the default, right
  @JvmStatic
  fun normalize(direction: Int): Int {
    return if (direction == 1 || direction == 2) direction else defaultDirection()
  }

  // Actors face right unless told otherwise
  @JvmStatic
  fun defaultDirection(): Int {
    return 2
  }

  /** [sign] under the name the locomotive's steam reads. */
  @JvmStatic
  fun getSign(direction: Int): Float = sign(direction)

  /** [opposite] under the name the street's cat reads. */
  @JvmStatic
  fun reverse(direction: Int): Int = opposite(direction)

  /** Left or right, with equal chance. */
  @JvmStatic
  fun random(): Int = randomDirection()

  // A stored facing as a direction: left and right stay, any other value becomes the default
  @JvmStatic
  fun toDirection(value: Int): Int = normalize(value)

  // The x step of a facing: -1 left, 1 right
  @JvmStatic
  fun dirX(direction: Int): Float = sign(direction)
  /** The facing toward an actor that faces [direction]: the opposite one. */
  @JvmStatic
  fun facingOf(direction: Int): Int = opposite(direction)

  /** The x sign of [direction]: -1 left, 1 right. */
  @JvmStatic
  fun signOf(direction: Int): Float = sign(direction)

  /** The other facing, as grandma's ski run turns back. */
  fun flip(direction: Int): Int = opposite(direction)

  /** The facing an actor starts a run in. */
  fun initial(): Int = defaultDirection()

  /** The facing a scene takes when it names none: the default one. */
  fun current(): Int = defaultDirection()

  /** [toName] under the name grandma's yoga reads. */
  fun nameOf(direction: Int): String = toName(direction)

  /** The facing of the partner who stands on the [direction] side: toward the other one. */
  fun directionFor(direction: Int): Int = opposite(direction)

  /** The x side (-1 or 1) that [direction] points to. */
  fun xOffsetFor(direction: Int): Float = sign(direction)
  /** The factor a facing gives an x offset or a tilt: -1 left, 1 right. */
  @JvmStatic
  fun getDirectionFactor(direction: Int): Float = sign(direction)
}
