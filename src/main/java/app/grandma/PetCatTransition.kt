package app.grandma

import app.cat.CatGrandmaPet
import app.village.grandma.GrandmaBenchScript
import actor.command.ExtractAiCommand
import actor.command.PlaySoundCommand
import app.arena.DuelScripts
import app.arena.ScriptArenaActor
import app.command.SyncCommand
import script.Script

class PetCatTransition(
    a: ScriptArenaActor,
    b: ScriptArenaActor,
) : DuelScripts(a, b, DuelScripts.StartMode.BOTH) {

    /**
     * Two pets are given. The intro runs for each side only while introPlayed is below 2, that is,
     * on the first two turns at most.
     */
    private var petsLeft = 2
    private var introPlayed = 0
    private var finished = false

    override fun onBeforeStart() {
        val petScript = scriptA
        check(petScript is CatGrandmaPet)
        if (petScript.isHidden) {
            petScript.detachPet()
        }

        val benchScript = scriptB
        check(benchScript is GrandmaBenchScript)
        benchScript.displayActor.setPseudoZ(Float.NaN)
    }

    override fun onThinkingA(s: ScriptArenaActor) {
        require(s is CatGrandmaPet)

        // After the last pet, the next turn extracts the AI and sets finished, which tells side B
        // to extract as well.
        if (petsLeft == 0) {
            s.commandProcessor.enqueue(ExtractAiCommand())
            finished = true
            return
        }

        petsLeft--

        if (introPlayed != 2) {
            s.attachPet()
            s.addCommand(SyncCommand())
            s.queueAnimation("grandma/pet/call_cat")
            s.addCommand(SyncCommand())
            s.addCommand(
                PlaySoundCommand("core/cat-01").apply {
                    setSoundId(500)
                    setVolume(0.1f)
                }
            )
            s.addAnimation("grandma/pet/start")
            introPlayed++
        }

        s.addCommand(SyncCommand())
        s.addCommand(
            PlaySoundCommand("village/cat_purr_long.ogg").apply {
                setSoundId(500)
            }
        )
        s.addAnimation("grandma/pet/pet_cat")

        // petsLeft has just been decremented, so this is the turn of the final pet, which gets the
        // end animation and the finish script.
        if (petsLeft == 0) {
            s.addCommand(SyncCommand())
            s.addAnimation("grandma/pet/end")
            s.addScript(PetCatFinish(s))
        }
    }

    private class PetCatFinish(
        private val petScript: ScriptArenaActor,
    ) : Script() {

        override fun onStart() {
            val pet = petScript as CatGrandmaPet
            pet.detachPet()

            val arenaActor = pet.arenaActor
            // Shifts the actor back by the pet anchor's x coordinate, scaled to screen units,
            // after the pet is detached.
            arenaActor.screenX = arenaActor.screenX -
                CatGrandmaPet.getAnchor().getCoords()[0] * arenaActor.screenScale

            arenaActor.setAnimation("idle/default")
            finish()
        }
    }

    override fun onThinkingB(s: ScriptArenaActor) {
        check(s is GrandmaBenchScript)

        if (finished) {
            s.commandProcessor.enqueue(ExtractAiCommand())
            return
        }

        if (introPlayed != 2) {
            s.displayActor.setPseudoZ(
                s.getNavigator().getNode(34).getPosition().getCoords()[1] + 65f - 1
            )
            s.addCommand(SyncCommand())
            s.addAnimation("cat/pet/call")
            s.addCommand(SyncCommand())
            s.addAnimation("cat/pet/start")
            introPlayed++
        }

        s.addCommand(SyncCommand())
        s.addAnimation("cat/pet/default")

        if (petsLeft == 0) {
            s.addCommand(SyncCommand())
            s.addAnimation("cat/pet/end")
        }
    }
}
