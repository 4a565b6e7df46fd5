package app.village.grandma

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
}
