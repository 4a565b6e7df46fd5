package app.cow

import app.abduction.AbductionScenario
import actor.command.PlaySoundCommand
import util.RandomHolder

class CowUfoAbduction: AbductionScenario("cowUfoAbduction") {
    init {
        setStartAnimation("scene/abduction/lift")
        setEndAnimation("scene/abduction/fade")
    }

    override fun onPrepare() {
        // A random short moo at volume 3 first, then the fixed big moo at volume 4 after a 4000 ms
        // delay.
        var mooSound = PlaySoundCommand("core/${RandomHolder.pick(Cow.mooNames)}")
        mooSound.setVolume(3f)
        addCommand(mooSound)
        mooSound = PlaySoundCommand("core/${Cow.mooName}")
        mooSound.setVolume(4f)
        mooSound.setDelay(4000L)
        addCommand(mooSound)
    }

    companion object {
    }
}
