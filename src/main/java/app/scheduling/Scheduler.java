/*
 * Runs actions either at once or after a delay, and a delayed action can be cancelled through the
 * returned Disposable.
 */
package app.scheduling;

import action.Action;

import java.util.concurrent.TimeUnit;

public interface Scheduler {

    void submit(Action action);

    Disposable schedule(long delayTime, TimeUnit unit, Action action);
}
