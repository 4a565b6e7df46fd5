package app.village.grandma

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J14: grandma skates instead of a walk only in winter, on a low roll. */
@RunWith(RobolectricTestRunner::class)
class GrandmaWanderSceneTest {
    @Test
    fun sheSkatesOnlyInWinterOnALowRoll() {
        assertTrue(GrandmaWanderScene.pickScene("winter", 0f) is IceSkatingScript)
        assertNull(GrandmaWanderScene.pickScene("winter", GrandmaWanderScene.SKATING_CHANCE))
        assertNull(GrandmaWanderScene.pickScene("summer", 0f))
    }

    /** J14: her walk becomes a pair scene with grandpa: snow angels, then pair skating in winter; the photo out of it. */
    @Test
    fun herPairScenesFollowTheSeasonAndRoll() {
        val c = GrandmaWanderScene
        assertEquals(c.SNOW_ANGELS, c.pickPairScene("winter", 0f))
        assertEquals(c.PAIR_SKATING, c.pickPairScene("winter", c.SNOW_ANGELS_CHANCE))
        assertNull(c.pickPairScene("winter", c.SNOW_ANGELS_CHANCE + c.PAIR_SKATING_CHANCE))
        assertEquals(c.PHOTO, c.pickPairScene("summer", 0f))
        assertNull(c.pickPairScene("summer", c.PHOTO_CHANCE))
    }
}
