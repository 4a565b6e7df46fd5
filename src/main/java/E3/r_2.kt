package E3

import kotlin.random.Random

/** Collection helpers under the names the tree's scenes call them by. */
object r_2 {
    /** A random element of [items], drawn with [random]. */
    fun <T> A0(items: Collection<T>, random: Random): T = items.random(random)
}
