package random

import app.ids.RandomPicker

// Helpers for random numbers and choices
object RandomUtil {

  // A value from min to max, both included
  @JvmStatic
  fun nextInt(min: Int, max: Int): Int {
    return min + RandomSource.nextInt(max - min + 1)
  }

  // A uniformly distributed value between min and max
  @JvmStatic
  fun nextFloat(min: Float, max: Float): Float {
    return min + RandomSource.nextFloat() * (max - min)
  }

  @JvmStatic
  fun <T> pick(items: Array<out T>): T {
    return RandomSource.pick(items)
  }

  // Picks one value, each with a chance proportional to its weight
  @JvmStatic
  fun <T> pick(vararg choices: Pair<Float, T>): T {
    return RandomPicker(choices).pick()
  }

  /** A value from min to max. */
  @JvmStatic
  fun randomFloat(min: Float, max: Float): Float = min + RandomSource.nextFloat() * (max - min)

  /** A random index of [items]. */
  @JvmStatic
  fun nextIndex(items: List<*>): Int = RandomSource.nextInt(items.size)

  /** A random whole number from [min] to [max], both included. */
  @JvmStatic
  fun intRange(min: Int, max: Int): Int = min + RandomSource.nextInt(max - min + 1)

  /** One of the values, each with a chance proportional to its weight. */
  @JvmStatic
  fun <T> chooseWeighted(vararg choices: Pair<Float, T>): T = pick(*choices)

  /** A random whole number from [min] to [max], both included. */
  @JvmStatic
  fun longInRange(min: Long, max: Long): Long = min + RandomSource.nextLong(max - min + 1)
}
