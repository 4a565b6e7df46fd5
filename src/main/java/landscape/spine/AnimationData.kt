package landscape.spine

/** An animation just played on a spine actor's track: its name and whether it loops. */
data class AnimationData(val name: String, val loop: Boolean)
