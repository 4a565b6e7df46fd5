/*
 * Runs as a script on a Gift: when started it makes the gift visible, puts it at landingPos.x on
 * the ABOVE_ROAD level in the DROPPING state, and queues the drop animation with a matching sound.
 * A callback queued after that animation sets WAITING_FOR_UNWRAP, registers the gift with
 * fireflies and finishes the script. onDispose disposes the gift only if fireflies has not taken
 * it.
 */
package app.village.moroz

import geometry.Point2
import app.arena.ScriptArenaActor
import app.command.NamedAnimationCommand
import app.village.human.VillageHuman
import app.walk.LevelLookup
import village.VillageArena
import kotlin.random.Random

/**
 * Gift drops after a Santa fly-through scene.
 *
 * Falls from above, lands at target Point2, waits to be unwrapped.
 */
class GiftDrop(
    private val animDrop: String,  // "gift_santa_hard" | "gift_santa_magic"
    private val landingPos: Point2
) : ScriptArenaActor("gift_santa_drop") {

    /**
     * A hard cast, so it throws if actorModel is not a VillageArena.
     */
    val villageArena: VillageArena
        get() = actorModel as VillageArena

    val gift: Gift
        get() = actor as Gift

    /**
     * A gift that never reached the callback below is not held by fireflies, so it is disposed
     * here.
     */
    override fun onDispose() {
        if (!villageArena.fireflies.containsGift(gift)) {
            gift.dispose()
        }
    }

    override fun onStart() {
        gift.isVisible = true
        gift.worldX = landingPos.x
        gift.levelId = LevelLookup.AreaType.ABOVE_ROAD
        gift.state = Gift.GiftState.DROPPING

        val command = NamedAnimationCommand(animDrop)
        // An animDrop other than the two known names makes resolveSoundPath throw before the
        // command is added.
        command.setSound(villageArena.loadArenaAsset(resolveSoundPath(animDrop)))
        command.setVolume(2f)
        add(command)
        addCallback {
            gift.state = Gift.GiftState.WAITING_FOR_UNWRAP
            villageArena.fireflies.addGift(gift)
            finish()
        }
    }

    fun resolveSoundPath(animName: String): String {
        return when (animName) {
            "gift_santa_hard" -> "village/snow_drop.ogg"
            "gift_santa_magic" -> "${VillageHuman.snowStepSounds.random(Random)}.ogg"
            else -> error("Unexpected animName=$animName")
        }
    }

    companion object
}
