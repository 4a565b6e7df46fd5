package village.dog

import animal.AnimalScript

/**
 * The dog's everyday idle: once scheduled, each time the dog has nothing to do it plays one of its
 * sitting idle animations, picked at random.
 */
class DogScript : AnimalScript("dog_script") {
    private var idleScheduled = false

    fun scheduleIdle() {
        idleScheduled = true
    }

    override fun onIdle() {
        if (!idleScheduled) return
        addPlay(DogActor.sitIdleAnims.random())
    }
}
