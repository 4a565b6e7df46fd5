/*
 * Maps each Human to the name of its bench animation.
 */
package village

object BenchNames {
    fun getBenchAnimation(human: Human): String {
        return when (human) {
            Human.GRANDPA -> "grandpa_bench"
            Human.GRANDMA -> "grandma_bench"
        }
    }
}
