package util

import kotlin.random.Random

/** Random choices the scenes make: one element, or one value by weight. */
object RandomPick {
  fun <T> element(items: Array<T>): T = items[Random.nextInt(items.size)]

  /** One of the values, each as likely as its weight. */
  fun weighted(vararg items: Pair<Float, Any?>): Any? {
    var roll = Random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
    for (item in items) {
      roll -= item.first
      if (roll < 0f) return item.second
    }
    return items.last().second
  }
}
