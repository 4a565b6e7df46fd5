/*
 * Holds an int that starts at -1 and fires changeEvent only when a set really changes it; setting
 * the same value again dispatches nothing.
 */
package app.hud;

import rs.core.event.BooleanSignal;

public final class ObservableValue {
    private int value = -1;
    public BooleanSignal changeEvent = new BooleanSignal(false);

    public final int getValue() {
        return value;
    }

    public final void setValue(int newValue) {
        if (value == newValue) return;

        value = newValue;
        changeEvent.dispatch(null);
    }
}
