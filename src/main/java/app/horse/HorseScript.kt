package app.horse

import app.command.NamedAnimationCommand
import kotlin.random.Random

/**
 * The horse's everyday behaviour: on each idle tick it grazes for a while (one time in three) or
 * plays one of its pasture clips, then rests 2 to 8 seconds.
 */
class HorseScript : HorseTransitions() {
    override fun onIdle() {
        if (Random.nextFloat() < 0.3f) {
            add(HorseGraze())
            return
        }
        add(NamedAnimationCommand(Horse.pastureAnims.random()))
        addDelay(Random.nextLong(2000L, 8000L))
    }
}
