package ids

import random.RandomSource

/**
 * Random numbers from 1 to [count]: a number drawn in the last [window] - 1 draws is drawn again
 * only when [attempts] tries give no other (a window of [count] deals every number once a round).
 */
class IntRandomSource(private val count: Int, private val window: Int, private val attempts: Int) {
    private val recent = ArrayDeque<Int>()

    fun next(): Int {
        var value = 1 + RandomSource.nextInt(count)
        var tries = 1
        while (value in recent && tries < attempts) {
            value = 1 + RandomSource.nextInt(count)
            tries++
        }
        recent.addLast(value)
        while (recent.size >= window) recent.removeFirst()
        return value
    }
}
