/*
 * Holds the tuning values for one ball difficulty level. applyLevel resets every field to a shared
 * baseline and then layers level-specific overrides. The constructor applies level 1, so the
 * values are set from the start.
 */
package app.football

class BallLevel {
    var level = -1
        private set
    var speedFactor = Float.NaN
        private set
    var squashScale = 0f
        private set
    var bounceScale = 0f
        private set
    var decay = 0f
        private set
    var stretchScale = 0f
        private set
    var startScale = 0f
        private set

    companion object {
    }

    init {
        applyLevel(1)
    }

    fun applyLevel(value: Int) {
        level = value
        startScale = 1f
        bounceScale = 1f
        squashScale = bounceScale
        decay = 0.2f
        stretchScale = 1.2f
        speedFactor = 1.0f
        when (value) {
            1 ->  {
                squashScale = 0.9f
                decay = 0f
            }
            2 -> {
                bounceScale = 1f
                decay = 0.2f
            }
        }
        // The rules stack and later ones win. Level 7 gets bounceScale 2 from the >= 3 rule,
        // squashScale 0.75 in place of the >= 4 value, and speedFactor 1. Levels above 8 keep only
        // the >= 3 and >= 4 changes.
        if (value >= 3) {
            bounceScale = 2f
            decay = 0.2f
        }
        if (value >= 4) {
            squashScale = 1.2f
        }
        if (value == 5) {
            speedFactor = 2f
        }
        if (value == 6) {
            speedFactor = 0.5f
            squashScale = 1f
            bounceScale = 1f
        }
        if (value == 7) {
            speedFactor = 1f
            squashScale = 0.75f
        }
        if (value == 8) {
            squashScale = 1.5f
            decay = 0.4f
        }
    }
}
