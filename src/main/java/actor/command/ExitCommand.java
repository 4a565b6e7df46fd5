package actor.command;

import app.arena.AnimationPlayer;
import app.command.Command;

import rs.core.MpLoggerKt;

/**
 * Removes the creature from the scene after starting its "disappear" animation.
 */
public final class ExitCommand extends Command {
    private final String label = "exit";
    private boolean closeOnFinish = true;

    @Override
    public String getName() {
        return this.label;
    }

    @Override
    public void start() {
        MpLoggerKt.log("CommandExit for " + getCreature().getModel().getName());
        AnimationPlayer.play(getCreature().getAnimationPlayer(), new AnimationPlayer.SceneEvent("disappear", getCreature(), 0, false, false, 28, null), 0, 2, null);
        getCreature().getMotion().cancel();
        getCreature().detach();
        // Removal happens only when both this command and the creature allow it.
        if (this.closeOnFinish && getCreature().removable) {
            getCreature().remove();
        }
    }
}
