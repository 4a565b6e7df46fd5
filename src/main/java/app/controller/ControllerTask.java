/*
 * Abstract RsTask that holds a reference to a StepSource, which stays null until setController is
 * called.
 */
package app.controller;

import rs.core.task.RsTask;

public abstract class ControllerTask extends RsTask {

    private StepSource controller;

    public final StepSource getController() {
        return this.controller;
    }

    public final void setController(StepSource stepSource) {
        this.controller = stepSource;
    }
}
