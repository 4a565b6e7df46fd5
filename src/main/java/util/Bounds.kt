package util

import random.RandomSource

// A range of float values from min to max; a single value gives an empty range at that value
class Bounds(var min: Float, var max: Float) {

  constructor(value: Float) : this(value, value)

  val length: Float
    get() = this.max - this.min

  fun center(): Float {
    return (this.min + this.max) / 2.0f
  }

  // A uniformly distributed value between min and max. Also works when min is above max.
  fun random(): Float {
    return this.min + RandomSource.nextFloat() * (this.max - this.min)
  }

  /** A random value in the range, under the names the sled ride picks its speed by. */
  fun randomValue(): Float = random()

  fun pickValue(): Float = random()

  // Widens the range by amount at each end; a negative amount shrinks it
  fun expand(amount: Float) {
    min -= amount
    max += amount
  }

  // True when x lies between min and max, ends included
  fun contains(x: Float): Boolean {
    return x >= this.min && x <= this.max
  }

  // True when the two ranges share at least one point
  fun intersects(other: Bounds): Boolean {
    return this.min <= other.max && other.min <= this.max
  }

  fun left(): Float = min

  fun right(): Float = max

  override fun toString(): String {
    return "[" + this.min + ", " + this.max + "]"
  }
}

/** A random value in the bounds. */
fun Bounds.randomValue(): Float = random()
