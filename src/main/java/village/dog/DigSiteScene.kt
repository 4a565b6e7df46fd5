/*
 * Chooses what the dog digs up and plays the matching animation. Bone digs are delegated to
 * BoneDigScene. The skull and chest variants use inner animation commands that turn named
 * animation events into sounds. The chest variant also preloads one sound per DIG_ACTIONS entry
 * and disposes them when the animation finishes.
 */
package village.dog

import app.command.PlayAnimationCommand
import app.random.RandomHolder
import app.sound.AudioHandle
import app.village.house.Kennel
import kotlin.random.Random
import util.Interpolator

class DigSiteScene(override val target: DogActor.Target? = null) : DogBehavior() {
    /**
     * A null variant is resolved randomly in onStart. Only setVariant can select "chest".
     */
    private var variant: String? = null

    fun setVariant(variant: String?) {
        this.variant = variant
    }

    override fun onStart() {
        // Random resolution gives 90% bone, 5% dinoSkull and 5% helmet.
        if (variant == null) {
            variant = "bone"
            if (Random.nextFloat() < 0.1f) {
                variant = if (Random.nextFloat() < 0.5f) "dinoSkull" else "helmet"
            }
        }

        when (variant) {
            "dinoSkull" -> addCommand(SkullAnimation())
            "helmet" -> playAnimation("scene/digs/makedonian_helm")
            "chest" -> {
                // The chest animation requires the dog at the tree spot, facing direction 1, at
                // the kennel's front depth.
                dog.setDirection(1)
                dog.setSpot(Kennel.BenchSpot.TREE)
                dog.setWorldZ(dog.getKennel().getFrontZ())
                dog.setWorldX(-470.0f - Interpolator.directionSign(dog.direction) * 40.0f)
                addCommand(ChestAnimation())
            }
            else -> runChild(BoneDigScene())
        }
        endActivity()
    }

    inner class SkullAnimation : PlayAnimationCommand("scene/digs/dino_scull") {
        init {
            onEvent { name -> onSkullEvent(this@DigSiteScene, name) }
        }

        private fun onSkullEvent(scene: DigSiteScene, name: String) {
            if (name == "snd") {
                scene.getSoundArena().playSound(RandomHolder.randomItem(DogActor.getSoundNames()) + ".ogg")
            }
            if (name == "skull_jaw_drop") {
                scene.getSoundArena().playSound("village/skull_jaw_drop")
            }
            if (name == "bark") {
                scene.getSoundArena().playSound("core/dog-05", volume = 4.0f)
            }
        }
    }

    inner class ChestAnimation : PlayAnimationCommand("scene/digs/chest") {
        /**
         * A LinkedHashMap keeps the handles in DIG_ACTIONS order.
         */
        private val sounds: MutableMap<String, AudioHandle> = LinkedHashMap()
        init {
            DIG_ACTIONS.forEach {
                sounds[it] = this@DigSiteScene.getLandscape().getSoundManager().createSound("village/dog_chest_" + it)
            }
            onTrackStart { onChestStart(this) }
            onEvent { name -> onChestEvent(this, this@DigSiteScene, name) }
        }

        private fun onChestStart(animation: ChestAnimation) {
            animation.sounds.entries.forEach {
                // Handles are reset at each track start, so a replay begins from fresh sounds.
                it.value.reset()
            }
        }

        private fun onChestEvent(animation: ChestAnimation, scene: DigSiteScene, name: String) {
            // Events named "chest_<action>" play the matching preloaded chest sound.
            if (name.startsWith("chest_")) {
                val soundName = name.substringAfter("chest_")
                // getValue throws if the suffix is not one of DIG_ACTIONS.
                val sound = animation.sounds.getValue(soundName)
                scene.getSoundArena().play(sound)
            }
            if (name == "snd") {
                scene.getSoundArena().playSound(RandomHolder.randomItem(DogActor.getSoundNames()) + ".ogg")
            }
        }

        override fun finish() {
            super.finish()
            // The preloaded handles belong to this command and are released after the base finish.
            sounds.entries.forEach {
                it.value.dispose()
            }
        }
    }

    companion object {
        /** Chest sound names, one per "chest_" animation event. */
        private val DIG_ACTIONS: Array<String> = arrayOf("find", "key", "open", "close", "hide")
    }
}
