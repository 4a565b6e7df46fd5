package app.village.grandma

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Grandma skates, or skis on the next share, instead of a walk only in winter, on a low roll. */
@RunWith(RobolectricTestRunner::class)
class GrandmaWanderSceneTest {
    @Test
    fun sheSkatesOrSkisOnlyInWinterOnALowRoll() {
        assertTrue(GrandmaWanderScene.pickScene("winter", 0f) is IceSkatingScript)
        assertTrue(GrandmaWanderScene.pickScene("winter", GrandmaWanderScene.SKATING_CHANCE) is GrandmaSkiScene)
        assertNull(GrandmaWanderScene.pickScene("winter", GrandmaWanderScene.SKATING_CHANCE + GrandmaWanderScene.SKI_CHANCE))
    }

    /** Out of winter her walk becomes yoga on a low roll. */
    @Test
    fun sheDoesYogaOutOfWinterOnALowRoll() {
        assertTrue(GrandmaWanderScene.pickScene("summer", 0f) is GrandmaYoga)
        assertNull(GrandmaWanderScene.pickScene("summer", GrandmaWanderScene.YOGA_CHANCE))
    }

    /** Her walk becomes a pair scene with grandpa: snow angels, then pair skating in winter; the photo out of it; patty cake and the swing in any season. */
    @Test
    fun herPairScenesFollowTheSeasonAndRoll() {
        val c = GrandmaWanderScene
        assertEquals(c.SNOW_ANGELS, c.pickPairScene("winter", 0f))
        assertEquals(c.PAIR_SKATING, c.pickPairScene("winter", c.SNOW_ANGELS_CHANCE))
        assertEquals(c.SNOWBALLS, c.pickPairScene("winter", c.SNOW_ANGELS_CHANCE + c.PAIR_SKATING_CHANCE))
        val winterPairs = c.SNOW_ANGELS_CHANCE + c.PAIR_SKATING_CHANCE + c.SNOWBALLS_CHANCE
        assertEquals(c.PATTY_CAKE, c.pickPairScene("winter", winterPairs))
        assertEquals(c.SWING, c.pickPairScene("winter", winterPairs + c.PATTY_CAKE_CHANCE))
        assertNull(c.pickPairScene("winter", winterPairs + c.PATTY_CAKE_CHANCE + c.SWING_CHANCE))
        assertEquals(c.PHOTO, c.pickPairScene("summer", 0f))
        assertEquals(c.PATTY_CAKE, c.pickPairScene("summer", c.PHOTO_CHANCE))
        assertEquals(c.SWING, c.pickPairScene("summer", c.PHOTO_CHANCE + c.PATTY_CAKE_CHANCE))
        assertNull(c.pickPairScene("summer", c.PHOTO_CHANCE + c.PATTY_CAKE_CHANCE + c.SWING_CHANCE))
    }
}
