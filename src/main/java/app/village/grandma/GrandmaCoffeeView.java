/*
 * Coffee scene registered under the name grandma_coffee. It supplies two idle animations: a plain
 * idle and an idle while eating a snack.
 */
package app.village.grandma;

import grandpa.CoffeeScene;

import tuples.ActionSelectedEvent;
import tuples.JsonEntries;

public final class GrandmaCoffeeView extends CoffeeScene {
    public GrandmaCoffeeView() {
        super("grandma_coffee");
    }

    @Override
    protected ActionSelectedEvent[] getIdleAnimations() {
        // A new array is built on each call. Both entries are given the same 0.5f value.
        return new ActionSelectedEvent[]{
                JsonEntries.of(0.5f, "coffee/idle"),
                JsonEntries.of(0.5f, "coffee/idle_eat_snack")
        };
    }
}
