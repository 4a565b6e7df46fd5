package village.dog

import animal.GoTargetScript
import app.motion.SpeedFunction
import app.walk.WalkTarget

/**
 * Dog behavior scene: places the dog at its start spot and walks it to a target.
 */
class IdleStandScene : DogBehavior() {
    init {
        // The skip check is turned on and inertia is turned off, so the dog starts at full speed.
        setSkipCheck(true)
        speedFunction().setInertiaMode(SpeedFunction.InertiaMode.NO_INERTIA)
    }

    override fun onIdle() {}

    override fun onReset() {}

    override fun onStart() {
        resolveRenderContext()
        placeAtStart()
        endActivity()
    }
    private fun placeAtStart() {
        setLeadingLeg(1)
        dog.setSpot(getVillage().getKennel().getSpot())
        // Starts at a fixed x of -250 at the kennel spot before walking toward the target.
        dog.setWorldX(-250.0f)
        dog.runScript(GoTargetScript(WalkTarget.CultureScript()))
    }
}
