/*
 * Command that sets whether the spine actor, cast to Animal, may turn, and finishes at once inside
 * start; passing true makes the actor unable to turn.
 */
package actor.command;

import animal.Animal;
import app.command.Command;

public final class DisableTurnsCommand extends Command {
    private final boolean disableTurns;
    private final String label;

    public DisableTurnsCommand(boolean disableTurns) {
        this.disableTurns = disableTurns;
        // The label embeds the flag, for example "disableTurns(true)", and getName returns it.
        this.label = "disableTurns(" + disableTurns + ")";
    }

    @Override
    public String getName() {
        return this.label;
    }

    @Override
    public void start() {
        ((Animal) getSpineActor()).setCanTurn(!this.disableTurns);
        finish();
    }
}
