package app.village.grandma

import random.RandomUtil
import kotlin.reflect.KClass

/** Grandma at home, out of sight: she passes the time, and now and then she is on a phone call. */
class GrandmaHomeScript : GrandmaScript("grandma_home") {
    /** What she is doing at home. */
    open class State

    class IdleState : State()

    class CallState : State()

    class States {
        var current: State = IdleState()

        val currentClass: KClass<out State>
            get() = current::class
    }

    val states = States()

    override fun onStart() {
        super.onStart()
        arenaActor.isVisible = false
        addPeriod()
    }

    private fun addPeriod() {
        addDelay(RandomUtil.nextInt(60_000, 180_000).toLong())
        addCallback { states.current = CallState() }
        addDelay(RandomUtil.nextInt(20_000, 60_000).toLong())
        addCallback {
            states.current = IdleState()
            addPeriod()
        }
    }
}
