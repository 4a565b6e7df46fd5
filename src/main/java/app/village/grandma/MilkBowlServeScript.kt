/*
 * Grandma steps out of the door to put the milk bowl out or bring it in, depending on mode
 * ("take_out" or "take_in"). onStart flags the bowl, prepares it and queues waiting for the door,
 * spawning, MilkBowlAction and exit; doFinish clears the flag. MilkBowlAction places her at the
 * door, plays "bowl_milk/<mode>" and the door's animation, and reacts to spine events. A track-5
 * event shows or hides the arena bowl, and any track-3 event finishes the action. Each update
 * moves her pseudoZ in and out of a window in the animation's progress.
 */
package app.village.grandma

import actor.command.ExitCommand
import actor.command.WaitDoorCommand
import app.command.Command
import app.village.human.ScriptHuman
import rs.core.log
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import village.MilkBowl

class MilkBowlServeScript(val mode: String) : GrandmaScript("grandma_milk_bowl_serve") {
    private val bowl: MilkBowl
        get() {
            return arena.milkBowl
        }

    override fun isNonRotationAnim(baseAnim: String): Boolean {
        val isNonRotationAnim = false
        return isNonRotationAnim
    }

    override fun doFinish() {
        log("ScriptGrandmaMilkBowlServe.doFinish()")
        bowl.isFlagged = false
    }

    override fun onStart() {
        // A second serve while the bowl is still flagged fails here; only doFinish clears the
        // flag.
        if (bowl.isFlagged) {
            throw IllegalStateException("Check failed.")
        } else {
            bowl.isFlagged = true
            log("ScriptGrandmaMilkBowlServe.doStart()")
            bowl.prepare()
            addAction(WaitDoorCommand())
            addAction(ScriptHuman.SpawnCommand())
            addAction(MilkBowlAction())
            addAction(ExitCommand())
        }
    }

    /**
     * Empty: all work is queued in onStart.
     */
    override fun onIdle() {
    }

    inner class MilkBowlAction : Command() {
        private val bowlAnimation: String = "home_milk_bowl_" + mode

        override fun onUpdate(deltaTime: Float) {
            val t = this@MilkBowlServeScript.spine.currentEntry
            // Progress within one loop of the current entry. Example: trackTime 1.5 with duration
            // 2 gives 0.75, which is inside the take_out window (0.6 to 0.8) and the take_in
            // window (0.4 to 0.8).
            val time = t.trackTime / t.trackDuration % 1.0f
            val minTime = if (this@MilkBowlServeScript.mode == "take_out") 0.6f else 0.4f
            if (time > minTime && time < 0.8) {
                // Assignments happen only on transitions: 1090 on entering the window, NaN on
                // leaving it.
                if (actor.pseudoZ.isNaN()) {
                    actor.pseudoZ = 1090.0f
                }
            } else if (!actor.pseudoZ.isNaN()) {
                actor.pseudoZ = Float.NaN
            }
        }

        override val labelP: String
            get() {
                return bowlAnimation
            }

        override fun onStart() {
            this@MilkBowlServeScript.setActorDirection(2)
            actor.setWorldX(this@MilkBowlServeScript.arena.door.positionX)
            actor.setWorldZ(1219.0f)
            actor.setVisible(true)
            // A null entry from setAnimation throws instead of leaving the action without its
            // finishing listener.
            val entry = this@MilkBowlServeScript.tracker.setAnimation(0, "bowl_milk/" + this@MilkBowlServeScript.mode, false, false)
                ?: throw IllegalStateException("Required value was null.")
            val script = this@MilkBowlServeScript
            entry.setListener { state, trackIndex, e, event ->
                handleMilkEvent(script, state, trackIndex, e, event)
            }
            // The door plays "grandma/<mode>" and then "idle", both at the script's speedScale.
            this@MilkBowlServeScript.arena.door.play("grandma/" + this@MilkBowlServeScript.mode, this@MilkBowlServeScript.speedScale)
            this@MilkBowlServeScript.arena.door.play("idle", this@MilkBowlServeScript.speedScale, true)
        }

        private fun handleMilkEvent(script: MilkBowlServeScript, state: SpineAnimationState, trackIndex: Int, e: SpineTrackEntry, event: String) {
            if (trackIndex != 3) {
                if (trackIndex == 5) {
                    if (script.mode == "take_out" && event == "on") {
                        script.arena.milkBowl.show()
                    }
                    if (script.mode == "take_in" && event == "off") {
                        // On take_in "off", the skeleton's "milk" attachment is set and the arena
                        // bowl is hidden.
                        script.spine.skeleton.setAttachment("milk", "milk")
                        script.arena.milkBowl.hide()
                    }
                }
            } else {
                // Any event on track 3 ends this command, which lets ExitCommand run.
                finish()
            }
        }
    }

    companion object
}
