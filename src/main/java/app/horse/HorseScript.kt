package app.horse

import app.command.NamedAnimationCommand
import kotlin.random.Random

/** The horse's everyday behaviour: each idle tick it grazes (one time in three) or plays a pasture clip, then rests 2 to 8 s. */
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
