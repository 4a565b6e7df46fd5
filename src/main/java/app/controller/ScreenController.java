/*
 * Abstract base for a screen controller: subclasses create a ControllerTask, are launched with a
 * StepSource, a request id and an Activity plus request code, and are told to reset, change phase
 * or complete. Each instance owns one BooleanSignal that starts as false.
 */
package app.controller;

import android.app.Activity;

import rs.core.event.BooleanSignal;

public abstract class ScreenController {
    /**
     * Created once per controller and exposed through a final getter, so every caller shares this
     * one signal.
     */
    private final BooleanSignal signal = new BooleanSignal(false);

    public final BooleanSignal getSignal() {
        return this.signal;
    }

    public abstract ControllerTask createTask();

    public abstract void launch(
        StepSource stepSource,
        int requestId,
        Activity resultTarget,
        int requestCode
    );

    public abstract void reset();

    public abstract void setPhase(int requestId);

    public abstract void complete();

    public interface Listener {
    }
}
