package app.village.human

/** Names of the villagers' spine animations, grouped by use. */
object HumanAnims {
    /** Head turns: left, forward, right, and the far right turn that is reached through right. */
    val headTurns = arrayOf("head/to_left", "head/forward", "head/to_right", "head/to_right_back")

    /** Standing poses that share the hand track of direction 0. */
    val stillAnims = arrayOf("idle/0", "idle/45", "idle/from_45")

    /** Walks into the house: plain, in a scene, straight through the door. */
    val homeInAnims = arrayOf("home_in/default", "home_in/scene", "home_in/direct")

    /** Walks out of the house: by the front door, by door 1. */
    val homeOutAnims = arrayOf("home_out/default", "home_out/scene")

    /** Walks with an item in both hands: along the ground, out of the house. */
    val carryAnims = arrayOf("walk/carry", "home_out/carry")
}
