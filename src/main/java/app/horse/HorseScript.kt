package app.horse

import app.command.NamedAnimationCommand
import kotlin.random.Random
import util.DirectionUtils

/**
 * The horse's everyday behaviour: each idle tick, now and then, while grandpa is free (only wandering), it takes him
 * for a ride with the cart (the sleigh in winter); else it grazes (one time in three) or plays a
 * pasture clip, then rests 2 to 8 s; out of view, it turns back.
 */
class HorseScript : HorseTransitions() {
    override fun onIdle() {
        // A ride's end leaves it reset (idle, as its head script reads it): it goes on from where the ride left it.
        if (horse.isIdle) horse.activate()
        // Its grazing steps lead one way: once they have taken it out of view, it turns back.
        if (horse.isBehindViewport()) horse.direction = DirectionUtils.opposite(horse.direction)
        val grandpa = villageArena.grandpa
        if (takesTheCart(grandpa.script is grandpa.GrandpaWanderScene && !grandpa.hasActivity() && !grandpa.isLocked.value, Random.nextFloat())) {
            add(HorseCartScene())
            return
        }
        if (Random.nextFloat() < 0.3f) {
            add(HorseGraze())
            return
        }
        add(NamedAnimationCommand(Horse.pastureAnims.random()))
        addDelay(Random.nextLong(2000L, 8000L))
    }

    companion object {
        /** Share of idle ticks on which the horse takes grandpa for a ride. */
        const val CART_CHANCE = 0.02f

        /** The cart ride's rule: grandpa only wandering, in no activity and not held by a scene, on [roll] (0..1) under [CART_CHANCE]. */
        fun takesTheCart(grandpaFree: Boolean, roll: Float): Boolean = grandpaFree && roll < CART_CHANCE
    }
}
