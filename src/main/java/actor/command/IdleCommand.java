/*
 * Command that keeps the script's arena actor visible and idle for a fixed time. start shows the
 * actor and runs onStart and then execute. Each update, while the actor's XZ position is finite,
 * moves the command factory toward a new Point2 at the factory's scale and advances it. It then
 * subtracts the frame time from the remaining duration and finishes once that reaches zero or
 * below.
 */
package actor.command;

import app.command.Command;
import geometry.Point2;
import logging.Log;

public class IdleCommand extends Command {
    private long durationMs;
    private final String label;
    private float lastPosition;

    public IdleCommand(long durationMs) {
        this.durationMs = durationMs;
        this.label = "idle(" + durationMs + " ms)";
        this.lastPosition = Float.NaN;
    }

    @Override
    public String getName() {
        return this.label;
    }

    @Override
    public void start() {
        getScript().getArenaActor().setVisible(true);
        onStart();
        execute();
    }

    @Override
    public void update(float deltaTime) {
        if (getScript().getArenaActor().getWorldPositionXZ().isFinite()) {
            getScript().getCommandFactory().moveTo(new Point2(), getScript().getCommandFactory().getScale(), deltaTime);
            getScript().getCommandFactory().update(deltaTime);
            // Frame time in ms, capped at 50: a deltaTime of 0.016 gives 16 ms and 0.2 gives 50,
            // so a single long frame uses at most 50 ms of the idle time.
            long min = 50 < deltaTime * 1000.0f ? 50 : (int) (deltaTime * 1000);
            long remaining = this.durationMs - min;
            this.durationMs = remaining;
            if (remaining <= 0) {
                finish();
                return;
            }
            return;
        }
        // Record diagnostics before failing on an invalid position.
        // A non-finite position is logged with its coordinates, and then the update throws.
        Log.INSTANCE.putFloat("actor.worldX", getScript().getArenaActor().getWorldX());
        Log.INSTANCE.putFloat("actor.worldZ", getScript().getArenaActor().getWorldZ());
        Log.INSTANCE.putFloat("positionOffset.x", getScript().getOffset().getValues()[0]);
        Log.INSTANCE.putFloat("positionOffset.y", getScript().getOffset().getValues()[1]);
        throw new IllegalStateException("Position is infinite");
    }
}
