package app.cat.command

import animal.CatPose
import app.cat.Cat
import app.cat.CatScript
import kotlin.random.Random

/** The cat lies down to rest and plays one of its lie/rest idle animations. */
class CatRestCommand : CatScript("CatRest") {
    override fun onIdle() {
        playPose(CatPose.LIE)
        addPlay(Cat.lieRestIdleNames.random(Random))
        startScript()
    }
}
