package random

import util.Bounds
import kotlin.random.Random

// The program's shared source of random values
object RandomSource {

  private val random: Random = Random.Default

  @JvmStatic
  fun nextFloat(): Float {
    return this.random.nextFloat()
  }

  @JvmStatic
  fun nextDouble(): Double {
    return this.random.nextDouble()
  }

  @JvmStatic
  fun nextBoolean(): Boolean {
    return this.random.nextBoolean()
  }

  // A value from 0 up to, but not including, n
  @JvmStatic
  fun nextInt(n: Int): Int {
    return this.random.nextInt(n)
  }

  // A value from 0 up to, but not including, n
  @JvmStatic
  fun nextLong(n: Long): Long {
    return this.random.nextLong(n)
  }

  @JvmStatic
  fun <T> pick(items: Array<out T>): T {
    return items[this.random.nextInt(items.size)]
  }

  /** This source (the call form of callers that ask for an instance). */
  @JvmStatic
  val instance: RandomSource
    get() = this

  @JvmStatic
  fun nextInt(): Int {
    return this.random.nextInt()
  }
  @JvmStatic
  fun getShared(): RandomSource = this

  val shared: RandomSource @JvmName("sharedValue") get() = this

  /** A random value within [range]. */
  fun nextInRange(range: util.Bounds): Float = range.random()

  /** A random value from 0 (included) to 1, under the name the school bus reads. */
  fun nextValue(): Float = nextFloat()
}
