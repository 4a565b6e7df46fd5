/*
 * Command that asks its script to extract its AI and finishes immediately inside start.
 */
package actor.command;

import app.command.Command;

public final class ExtractAiCommand extends Command {
    private final String label = "extractAI";

    @Override
    public String getName() {
        return this.label;
    }

    @Override
    public void start() {
        getScript().extractAI();
        finish();
    }
}
