package app.ids

import random.RandomSource

// Random values and choices for scenes and characters
object Random {

  @JvmStatic
  fun nextFloat(): Float {
    return RandomSource.nextFloat()
  }

  // A uniformly distributed value between min and max
  @JvmStatic
  fun range(min: Float, max: Float): Float {
    return min + RandomSource.nextFloat() * (max - min)
  }

  // A value from from up to, but not including, until
  @JvmStatic
  fun nextLong(from: Long, until: Long): Long {
    return from + (RandomSource.nextDouble() * (until - from)).toLong()
  }

  @JvmStatic
  fun nextIndex(items: List<*>): Int {
    // -1 for an empty list: callers draw the index before they check the list.
    return if (items.isEmpty()) -1 else RandomSource.nextInt(items.size)
  }

  @JvmStatic
  fun <T> pick(items: Array<out T>): T {
    // null for an empty array: callers that pick from a filtered list check the pick.
    @Suppress("UNCHECKED_CAST")
    return if (items.isEmpty()) null as T else RandomSource.pick(items)
  }

  // Picks one value, each with a chance proportional to its weight
  @JvmStatic
  fun <T> pickWeighted(vararg choices: Pair<Float, T>): T {
    return RandomPicker(choices).pick()
  }

  /** A random value in [min, max). */
  @JvmStatic
  fun between(min: Float, max: Float): Float = range(min, max)

  /** A random integer in [min, max). */
  @JvmStatic
  fun between(min: Int, max: Int): Int = min + RandomSource.nextInt(max - min)

  /** A random value in [min, max). */
  @JvmStatic
  fun nextFloat(min: Float, max: Float): Float = range(min, max)

  /** A random whole number in [range], both ends included. */
  @JvmStatic
  fun nextInRange(range: base.Range): Long = between(range.min, range.max + 1).toLong()
}
