package app.cat

import kotlin.random.Random
import time.units.AnimationNames

class CatButterflyHunt : CatScript(id = "ScriptCatButterflyHunt") {

    override fun onIdle() {
        // Picks one of the numbered catch animations at random on each idle.
        addAnimation(catchAnimations.random(Random))
        startScript()
    }

    override fun onStart() {
        if (!cat.isActive) {
            cat.activate()
        }
    }

    companion object {
        private val catchAnimations = AnimationNames.buildNumbered("scene/butterfly/catch_", 4, 1)
    }
}
