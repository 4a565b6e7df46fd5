/*
 * Plays the clip that carries an actor from its current gait into a requested one, then settles
 * the actor in the new gait. start picks the clip and hands it to the inherited playback.
 * onComplete runs after the clip ends: it moves the actor and switches its gait, so both steps
 * must see the same current gait.
 */
package actor.command

import app.command.NamedAnimationCommand
import app.ui.item.AnimationInfo
import util.DirectionUtils

class ChangeGaitCommand(nextGaitName: String) : NamedAnimationCommand() {
    private val gaitName: String
    private val actionName: String
    override val name: String
        get() = this.actionName

    override fun start() {
        val actor = this.script.arenaActor;
        val baseGaitName = actor.gaitName;
        if(this.gaitName == baseGaitName) {
            this.finish()
            return
        }
        // Transitions are keyed by the pair (current gait, new gait). A missing pair means there
        // is no clip, so the command ends and the gait stays as it was.
        val overrideKey = baseGaitName to this.gaitName;
        val animationInfo =
                actor.overrides[overrideKey] as AnimationInfo? ?: run {
                    this.finish()
                    return
                }

        val targetAnimationName = animationInfo.animName
        require(actor.spine.state.hasAnimation(targetAnimationName));
        this.animations = listOf(targetAnimationName)
        super.start();
    }

    override fun onComplete() {
        val actor = this.script.arenaActor;
        val baseGaitName = actor.gaitName
        val animationInfo = actor.overrides.getValue(baseGaitName to this.gaitName) as AnimationInfo
        // The clip's offset is applied along the actor's facing, with the sign taken from
        // DirectionUtils.sign of its direction.
        actor.worldX = actor.worldX + DirectionUtils.sign(actor.direction) * animationInfo.offset
        val targetAnimationName = "${this.gaitName}/default"
        require(actor.spine.state.hasAnimation(targetAnimationName))
        actor.setAnimation(targetAnimationName)
        actor.spine.update(0F)
        if(this.gaitName == "walk") {
            actor.gaitName = "walk"
        }
        else if(this.gaitName == "run") {
            actor.gaitName = "run"
        }
        else {
            actor.gaitName = this.gaitName
        }
    }

    init {
        this.gaitName = nextGaitName
        this.actionName = "changeGait"
    }
}
