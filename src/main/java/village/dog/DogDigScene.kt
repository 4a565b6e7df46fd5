package village.dog

import actions.SlotCommand
import animal.CatPose
import util.DirectionUtils

/**
 * Dog empties its mouth slot, plays scene/digs/bone_end and leaves the bone in front of itself.
 */
class DogDigScene : DogBehavior() {
    /**
     * Every transition in this scene is a hard cut.
     */
    override fun getBlendTime(cur: String, next: String): Float = 0f

    override fun buildScript() {
        setPose(CatPose.STAND)
        // An empty name clears the mouth slot before the bone_end animation plays.
        addCommand(SlotCommand("mouth", ""))
        addCommand(DogSoundAnimAction("scene/digs/bone_end"))
        addCallback {
            dog.setMouthItem(DogActor.MouthItem.NONE)
            // Bone lies 40 units ahead of the dog's x.
            dog.setBoneLocation(
                DogActor.BoneLocation(dog.worldX + 40f * DirectionUtils.sign(dog.direction), dog.groundZ),
            )
        }
        commit()
    }
}
