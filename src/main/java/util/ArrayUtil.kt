package util

import random.RandomSource

object ArrayUtil {
    /** A random item of [items]. */
    fun <T> pick(items: Array<out T>): T = RandomSource.pick(items)
}
