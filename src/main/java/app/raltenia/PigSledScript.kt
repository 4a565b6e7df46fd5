package app.raltenia

import animal.AnimalScript
import kotlin.random.Random

/**
 * The pig sits in a pulled sled and now and then waves while idling.
 */
class PigSledScript : AnimalScript("ScriptPigSitPulledSled") {
    companion object;

    override fun onIdle() {
        // About 10% of idles add a wave before the idle animation.
        if (Random.nextFloat() < 0.1f) {
            playSceneAnimation("sled/wave")
            playSceneAnimation("sled/idle")
        } else {
            playSceneAnimation("sled/idle")
        }
    }

    override fun onReset() {
        animal.releaseResources()
    }
}
