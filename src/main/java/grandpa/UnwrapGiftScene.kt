/*
 * Grandpa walks to a gift, plays the jaw-opening clip and removes the gift. GiftUnwrapInfo builds
 * the drop sequence whose scene factory starts this scene.
 */
package grandpa

import audio.AudioHandle
import app.command.NamedAnimationCommand
import geometry.Point2
import app.village.moroz.Gift
import rs.core.p
import script.Script
import actor.command.CommandGo

class UnwrapGiftScene(private val gift: Gift) : GrandpaScene2("grandpa_unwrap_gift") {

    override fun isNonRotationAnim(baseAnim: String): Boolean = false

    lateinit var soundYess: AudioHandle

    override fun onStart() {
        val sound = arena.getAudio().getSound("village/yess")
        // Loaded here so the "yes" event can play it later.
        sound.load()
        soundYess = sound

        // He stops 27.1 units, scaled by the projector scale, on the side opposite the gift's
        // direction sign, and 1 unit deeper.
        runCommand(CommandGo(Point2(gift.worldX + gift.directionSign * -27.1f * getGrandpa().getProjectorScale(), gift.worldZ + 1f)))
        // Queued ahead of the open_jaw clip; it removes the gift from the controller and disposes
        // it.
        addCallback { finishUnwrap(it) }
        val c = NamedAnimationCommand("gift/open_jaw")
        c.setOnEvent {
            playGiftSound(it)
        }
        addCommand(c)
        startScript()
    }

    private fun playGiftSound(it: String) {
        when (it) {
            "klats" -> {
                stateMachine.playSound("village/jaw_click.ogg")
            }

            "yes" -> {
                p("yess")
                stateMachine.playSoundObject(soundYess)
            }

            "star" -> {
                stateMachine.playSound("core/bike_bell-02")
            }
        }
    }

    private fun finishUnwrap(it: Script) {
        arena.getGiftController().removeGift(gift)
        gift.dispose()
    }

    class GiftUnwrapInfo(private val grandpa: Grandpa, gift: Gift) : Gift.GiftDropSequence(gift) {
        init {
            // For a gift with index2 of 5, x shifts twice: with sign 1 and scale 1, x falls by
            // 27.1 + 100 = 127.1.
            if (gift.index2 == 5) {
                setX(getX() + gift.directionSign * -27.1f * grandpa.getProjectorScale())
                setX(getX() - gift.directionSign * 100)
            }
            setSceneFactory {
                UnwrapGiftScene(gift)
            }

        }
    }

    companion object {
    }
}
