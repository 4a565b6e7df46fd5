/*
 * Plays a bone-digging start sound. It then either ends at once or queues a looping idle pose and
 * a bone mouth layer, and on finish it leaves the bone in the dog's mouth.
 */
package village.dog

import app.random.RandomHolder
import app.script.LayerCommand
import app.script.MouthCommand
import kotlin.random.Random

/**
 * Dog behavior scene: digs up a bone.
 */
class BoneDigScene : DogBehavior() {
    override fun getBlendTime(cur: String, next: String): Float = 0f
    override fun onStart() {
        // In 20% of runs, one of two start sounds plays and the scene ends with no pose or mouth
        // change.
        if (Random.nextFloat() < 0.2f) {
            addCommand(SoundCommand(RandomHolder.randomItem(arrayOf("scene/digs/bone_start_happy_back_lick", "scene/digs/bone_start_happy_back_sniff"))))
            endActivity()
            return
        }
        val sound = SoundCommand(if (Random.nextBoolean()) "scene/digs/bone_start" else "scene/digs/bone_start_happy")
        addCommand(sound)
        val pose = LayerCommand("idle/default")
        pose.setLoop(true)
        addCommand(pose)
        addCommand(MouthCommand("mouth", "bone_1"))
        // On finish, the bone goes into the mouth and the stored bone location is cleared.
        onFinish { resetBone(this, it) }
        endActivity()
    }

    private fun resetBone(scene: BoneDigScene, event: Any) {
        scene.dog.setMouthItem(DogActor.MouthItem.BONE)
        scene.dog.setBoneLocation(null)
    }
}
