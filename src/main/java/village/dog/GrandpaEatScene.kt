/*
 * Stands the dog up and plays a sausage-eating animation with an empty mouth layer, clearing the
 * mouth item on both reset and finish.
 */
package village.dog

import animal.CatPose
import app.script.MouthCommand

/**
 * Dog behavior scene: eats a sausage.
 */
class GrandpaEatScene : DogBehavior() {
    override fun getBlendTime(cur: String, next: String): Float = 0f
    override fun onReset() {
        dog.setMouthItem(DogActor.MouthItem.NONE)
    }

    override fun onStart() {
        playPose(CatPose.STAND)
        addCommand(MouthCommand("mouth", ""))
        playAnimation("grandpa/eat/eat_one_sosiska")
        // The finish handler clears the mouth item as onReset does, so the dog never keeps an item
        // after eating.
        onFinish { resetMood(this, it) }
        endActivity()
    }

    private fun resetMood(scene: GrandpaEatScene, event: Any) {
        scene.dog.setMouthItem(DogActor.MouthItem.NONE)
    }

    companion object
}
