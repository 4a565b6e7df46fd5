/*
 * Abduction scene for the cow, with lift and fade animations. onPrepare queues a random small moo
 * at volume 3, then the big moo at volume 4 with a delay of 4000.
 */
package app.cow

import app.abduction.AbductionScenario
import actor.command.PlaySoundCommand
import random.RandomUtil

class CowUfoAbduction: AbductionScenario("cowUfoAbduction") {
    init {
        startAnimation = "scene/abduction/lift"
        endAnimation = "scene/abduction/fade"
    }

    override fun onPrepare() {
        var mooSound = PlaySoundCommand("core/${RandomUtil.pick(Cow.mooNames)}")
        mooSound.setVolume(3f)
        add(mooSound)
        mooSound = PlaySoundCommand("core/${Cow.mooName}")
        mooSound.setVolume(4f)
        mooSound.setDelay(4000L)
        add(mooSound)
    }

    companion object {
    }
}
