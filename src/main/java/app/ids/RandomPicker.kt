package app.ids

import random.RandomSource

// Picks one of the items at random, each with a chance proportional to its weight. The weights
// need not add up to 1: 0.5 and 0.4 give the first item 5 chances in 9.
class RandomPicker<T>(private val items: Array<out Pair<Float, T>>) {
  constructor(first: Pair<Float, T>, vararg rest: Pair<Float, T>) : this(arrayOf(first, *rest))

  private val totalWeight: Float = items.fold(0.0f) { sum, item -> sum + item.first }

  fun pick(): T {
    var r = RandomSource.nextFloat() * this.totalWeight
    for (item in this.items) {
      r -= item.first
      if (r < 0.0f) {
        return item.second
      }
    }
    // Rounding can leave r at zero after the last weight
    return this.items.last().second
  }
}

/**
 * A picker over weighted choices given as pairs (the Float of each pair is its weight, the other
 * part its value) or as [tuples.ActionSelectedEvent]s.
 */
fun RandomPicker(vararg choices: Any): RandomPicker<Any> = RandomPicker(Array(choices.size) { i ->
    when (val c = choices[i]) {
        is tuples.ActionSelectedEvent -> Pair(c.weight, c.value)
        is Pair<*, *> -> if (c.first is Float) Pair(c.first as Float, c.second as Any) else Pair(c.second as Float, c.first as Any)
        else -> throw IllegalArgumentException("Not a weighted choice: $c")
    }
})
