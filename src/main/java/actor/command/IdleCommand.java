package actor.command;

import app.command.Command;
import geom.Vector3;
import logging.Log;

/**
 * Keeps the creature visible and still until durationMs has elapsed.
 */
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
        getCreature().getDisplayObject().setVisible(true);
    }

    @Override
    public void update(float deltaTime) {
        if (getCreature().getPosition().isFinite()) {
            getCreature().getMover().move(new Vector3(0.0f), getCreature().getMover().getDirection(), deltaTime);
            // Each update consumes at most 50 ms, so long frames do not skip the idle. For
            // example, 0.2 s takes 50 ms and 0.016 s takes 16 ms.
            long min = (long) (((float) 50) < deltaTime * 1000.0f ? 50 : (int) ((float) (deltaTime * 1000)));
            long remaining = this.durationMs - min;
            this.durationMs = remaining;
            // Finishes once the remaining time reaches zero or goes below.
            if (remaining <= 0) {
                finish();
                return;
            }
            return;
        }
        // Record diagnostics before failing on an invalid position.
        Log.LogEntry logEntry = Log.instance;
        // A non-finite position is logged with its coordinates, and then the update throws.
        logEntry.write("actor.worldX", getActor().getWorldX());
        logEntry.write("actor.worldZ", getActor().getWorldZ());
        logEntry.write("positionOffset.x", getCreature().getTransform().getPositionOffset()[0]);
        logEntry.write("positionOffset.y", getCreature().getTransform().getPositionOffset()[1]);
        throw new IllegalStateException("Position is infinite");
    }
}
