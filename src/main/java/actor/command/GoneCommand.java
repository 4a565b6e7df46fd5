/*
 * Terminal end action named "gone"; the constructor marks it terminal, and the rest comes from
 * EndAction.
 */
package actor.command;

import app.arena.EndAction;

public final class GoneCommand extends EndAction {
    private final String label = "gone";

    @Override
    public String getName() {
        return this.label;
    }

    public GoneCommand() {
        setTerminal(true);
    }
}
