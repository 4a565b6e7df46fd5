/*
 * An event of type "swipe" carrying an enabled flag that starts true and can be cleared through
 * setEnabled.
 */
package app.hud;

import rs.core.event.Event;

public final class SwipeEvent extends Event {
    private boolean enabled;

    public SwipeEvent() {
        super("swipe");
        this.enabled = true;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean value) {
        this.enabled = value;
    }
}
