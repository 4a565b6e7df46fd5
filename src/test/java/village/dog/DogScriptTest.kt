/*
 * Checks `DogScript`'s two choice functions with fixed inputs, so each branch can be hit without
 * running the village. `pickScene` takes the season, what the dog holds and a roll, along with
 * three flags. The cases show what the dog holds deciding first, then the season and flags.
 * `canBeAbducted` takes a scale, two flags and a roll.
 */
package village.dog

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import village.dog.DogActor.MouthItem

/** Which of the tree's scenes the dog plays when it is idle. */
@RunWith(RobolectricTestRunner::class)
class DogScriptTest {
    @Test
    fun whatTheDogHoldsComesFirstThenNightWinterTheHiddenBoneAndAWalk() {
        assertTrue(DogScript.pickScene("summer", true, MouthItem.SAUSAGE, true, 0.9f, true) is GrandpaEatScene)
        assertTrue(DogScript.pickScene("winter", true, MouthItem.BONE, false, 0.9f, true) is DogDigScene)
        // A roll equal to `SCENE_CHANCE` gives no scene, so a scene is picked only when the roll
        // falls below it.
        assertNull(DogScript.pickScene("winter", true, MouthItem.NONE, true, DogScript.SCENE_CHANCE, true))
        assertTrue(DogScript.pickScene("winter", true, MouthItem.NONE, true, 0f, true) is DogHowlScene)
        assertTrue(DogScript.pickScene("winter", false, MouthItem.NONE, true, 0f, true) is DogUnderSnowScript)
        // Its dive under the snow carries it far ahead: only where it still ends in view.
        assertTrue(DogScript.pickScene("winter", false, MouthItem.NONE, false, 0f, false) is DogWalkScene)
        assertTrue(DogScript.pickScene("summer", false, MouthItem.NONE, true, 0f, true) is DigSiteScene)
        assertTrue(DogScript.pickScene("summer", false, MouthItem.NONE, false, 0f, true) is DogWalkScene)
        // With the same inputs, a roll of 0 gives a walk but `SCENE_CHANCE / 2` gives an idle
        // stand, so the roll also picks within the band.
        assertTrue(DogScript.pickScene("summer", false, MouthItem.NONE, false, DogScript.SCENE_CHANCE / 2, true) is IdleStandScene)
    }

    @Test
    fun theUfoTakesTheDogOnlyInViewWithTheUfoIdleOnTwoPercentOfItsScale() {
        // At scale 0.8 the limit is 0.02 × 0.8 = 0.016: a roll of 0.015 passes and 0.016 does not.
        assertTrue(DogScript.canBeAbducted(0.8f, true, false, 0.015f))
        assertFalse(DogScript.canBeAbducted(0.8f, true, false, 0.016f))
        // At scale 0.2 the limit drops to 0.004, so the same 0.015 roll fails.
        assertFalse(DogScript.canBeAbducted(0.2f, true, false, 0.015f))
        // With the first flag false, or the second flag true, even a roll of 0 is refused.
        assertFalse(DogScript.canBeAbducted(0.8f, false, false, 0f))
        assertFalse(DogScript.canBeAbducted(0.8f, true, true, 0f))
    }
}
