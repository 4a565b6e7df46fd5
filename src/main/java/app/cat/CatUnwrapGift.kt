/*
 * Cat script for opening a gift. On start it loads the scream, removes and disposes of the gift,
 * and plays the opening animation, screaming on the jump event. It then loads the fish and queues
 * the setup that puts it in the cat's mouth for the run away. Disposal detaches the fish again.
 */
package app.cat

import actor.command.ChangeGaitCommand
import actor.command.CommandGo
import app.arena.ArenaSoundPlayer
import app.command.ActorTaskWrapper
import app.command.NamedAnimationCommand
import app.village.moroz.Gift
import script.Script
import sound.AudioHandle

class CatUnwrapGift(private val gift: Gift) : CatScript(id = "cat_unwrap_gift") {

    lateinit var soundScream: AudioHandle

    init {
        needsInit = false
    }

    /**
     * Receives the opening animation's events; only the jump event plays the scream, which onStart
     * loads before this command is added.
     */
    private fun playScreamOnJump(animationName: String) {
        if (animationName == "cat_new/jump") {
            stateMachine.playSoundObject(soundScream)
        }
    }

    override fun isBlocking(): Boolean {
            actor.isVisible = false
            return true
        }

    override fun onDispose() {
        cat.spine.removeSkeletonFromSlot("mouth_slot")
        cat.fish.removeFromParent()
    }

    override fun onStart() {
        soundScream = villageArena.loadArenaAsset("village/cat_scream.ogg").also {
            it.prepare()
        }

        villageArena.fireflies.removeGift(gift)
        gift.dispose()

        add(
            NamedAnimationCommand("gift/open_fish").also {
                it.setOnEvent { then: String -> playScreamOnJump(then) }
            }
        )

        runGiftSequence()
        startScript()
    }

    private fun runGiftSequence() {
        // The fish setup callback is queued after the load task, so it comes after the fish load
        // in the command order.
        add(ActorTaskWrapper(cat.fish.loadAsync()))
        addCallback { openGiftSequence(it) }
    }

    private fun openGiftSequence(script: Any?) {
        val fish = cat.fish

        fish.spine.isPlaying = true
        fish.isVisible = false
        fish.playAnimation("run", true)

        actorContainer.addChild(fish)
        // The cat carries the fish in its mouth while running away
        cat.spine.attachActorToSlot(
            "mouth_slot", "mouth_slot", 0f, fish.scale / cat.scale,
            -50f, 0f, 0f, 0f, 0f, 0f, true, cat.fish
        )

        // Walks two steps, switches the gait to run, moves instantly, then waits 15000 ms (15 s).
        addScript(CommandGo.withStepCount(2))
        add(ChangeGaitCommand("run"))

        addScript(CommandGo().apply { setInstantMove(true) })
        addDelay(15000L)

        startScript()
    }

    class UnwrapGiftAction(private val cat: Cat, gift: Gift) : Gift.GiftDropSequence(gift) {
        init {
            if (gift.index == 0) {
                // Only the gift with index 0 is shifted, by -131.7 times its direction sign times
                // projectorScale; for example, sign 1 and scale 1 moves x by -131.7.
                x = x + gift.directionSign * -131.7f * cat.projectorScale
            }

            setCustomResolver { CatUnwrapGift(gift) }
        }
    }
}
