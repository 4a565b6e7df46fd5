package village

/**
 * The village's two people who have their own seat on the bench.
 */
enum class Villager {
    GRANDPA, GRANDMA
}
