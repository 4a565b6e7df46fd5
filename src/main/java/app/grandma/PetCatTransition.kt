/*
 * Plays grandma petting a cat as a duel between the pet script (scriptA) and grandma's bench
 * script (scriptB). A spends one of two pets per think, and both sides increment introPlayed, so
 * the intro stops once the count reaches 2. After A's last pet queues the end and PetCatFinish,
 * B's next think adds its own end. A's following think then sets finished, and both sides queue
 * ExtractAiCommand.
 */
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

    private var petsLeft = 2
    /**
     * Incremented by both A and B; for example, if A and then B each play the intro once, the
     * count reaches 2 and later thinks skip the intro.
     */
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
        benchScript.arenaActor.pseudoZ = Float.NaN
    }

    override fun thinkingA(s: ScriptArenaActor) {
        require(s is CatGrandmaPet)

        // Reached only on the think after the last pet; setting finished then lets B extract as
        // well.
        if (petsLeft == 0) {
            s.commandProcessor.addCommand(ExtractAiCommand())
            finished = true
            return
        }

        petsLeft--

        if (introPlayed != 2) {
            s.attachPet()
            s.add(SyncCommand())
            s.addPlay("grandma/pet/call_cat")
            s.add(SyncCommand())
            s.add(
                PlaySoundCommand("core/cat-01").apply {
                    setSoundId(500)
                    setVolume(0.1f)
                }
            )
            s.addPlay("grandma/pet/start")
            introPlayed++
        }

        s.add(SyncCommand())
        s.add(
            PlaySoundCommand("village/cat_purr_long.ogg").apply {
                setSoundId(500)
            }
        )
        s.addPlay("grandma/pet/pet_cat")

        if (petsLeft == 0) {
            s.add(SyncCommand())
            s.addPlay("grandma/pet/end")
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
            arenaActor.worldX = arenaActor.worldX -
                CatGrandmaPet.getPetOffset().values[0] * arenaActor.projectorScale

            arenaActor.setAnimation("idle/default")
            finish()
        }
    }

    override fun thinkingB(s: ScriptArenaActor) {
        check(s is GrandmaBenchScript)

        if (finished) {
            s.commandProcessor.addCommand(ExtractAiCommand())
            return
        }

        if (introPlayed != 2) {
            // Node 34's second position value plus 64 becomes the bench pseudoZ.
            s.arenaActor.pseudoZ = (
                s.actorModel.getActorSettings().getNode(34).position.values[1] + 65f - 1
            )
            s.add(SyncCommand())
            s.addPlay("cat/pet/call")
            s.add(SyncCommand())
            s.addPlay("cat/pet/start")
            introPlayed++
        }

        s.add(SyncCommand())
        s.addPlay("cat/pet/default")

        if (petsLeft == 0) {
            s.add(SyncCommand())
            s.addPlay("cat/pet/end")
        }
    }
}
