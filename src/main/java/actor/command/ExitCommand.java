/*
 * Command that removes the script's arena actor. It logs the exit, plays a "disappear" scene event
 * at time 0, stops motion and detaches the actor from its owner, and then may dispose it.
 */
package actor.command;

import app.arena.AnimationPlayer;
import app.command.Command;

import rs.core.MpLoggerKt;

public final class ExitCommand extends Command {
    private final String label = "exit";
    private boolean closeOnFinish = true;

    @Override
    public String getName() {
        return this.label;
    }

    @Override
    public void start() {
        MpLoggerKt.log("CommandExit for " + getScript().getArenaActor().getName());
        getScript().getArenaActor().getScenePlayer().play(new AnimationPlayer.SceneEvent("disappear", getScript(), false), 0L);
        getScript().getArenaActor().stopMotion();
        getScript().getArenaActor().detachFromOwner();
        // Disposal needs both closeOnFinish, which is true unless changed, and the actor's own
        // autodispose flag.
        if (this.closeOnFinish && getScript().getArenaActor().autodispose) {
            getScript().getArenaActor().dispose();
        }
        // The creature has left: the command and its scene end, as EndAction ends one.
        finish();
        getScript().finish();
    }
}
