/*
 * Sets up the non-interactive flock actor and places it in the world. applySeasonDirection chooses
 * its facing from the season, then draws z, x and y from the controller's spawn ranges and the
 * visible activity x range. updatePosition runs that step and then overrides x. The weight table
 * feeds the controller's skin choice.
 */
package village.bird.migratory

import app.arena.ArenaActor
import app.ids.RandomPicker
import util.DirectionUtils

class MigratoryBirds(part: MigratoryBirdsPart) : ArenaActor(part.villageLandscape) {
    init {
        name = "migratory_birds"
        isInteractive = false
        prefix = "migratory_birds"
        label = prefix
        slotNames = arrayOf("migratory_birds.skel")
        scale = .4f
        poseAnimation = "loop"
        scale = 0.4f
    }

    fun applySeasonDirection() {
        val properties = arena.context
        val season = properties.seasonId
        // For example, spring faces 2, autumn and naked face 1, and any other season uses the
        // default from DirectionUtils.
        val direction = when(season)
        {
            "spring" -> 2
            "autumn", "naked" -> 1
            else -> DirectionUtils.defaultDirection()
        }
        this.direction = direction
        worldZ = MigratoryBirdsController.rightSpawnRange.random()
        worldX = visibleActivityXRange().random()
        worldY = MigratoryBirdsController.leftSpawnRange.random()
    }

    override fun onLoaded() {
        isVisible = true
    }

    fun updatePosition() {
        applySeasonDirection()
        // Without a known x the flock enters from outside the viewport
        worldX = if (x.isNaN()) getOffViewportWorldX(DirectionUtils.opposite(direction)) else x
    }

    companion object {
        val weights = RandomPicker(arrayOf(
                1f to "3",
                0.7f to "5",
                0.5f to "7",
                0.2f to "12",
                0.2f to "15",
                0.1f to "18",
                0.05f to "all"))
    }
}
