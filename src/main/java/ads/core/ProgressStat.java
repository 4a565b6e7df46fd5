package ads.core;

/**
 * A stat sent once the tracked view reaches a position; limit is the visible share (percent) that
 * it asks for: at least that much, or, when not atLeast, less.
 */
public class ProgressStat extends Stat {
    public final int limit;
    private final float position;
    private final boolean atLeast;

    public ProgressStat(String url, float position, int limit, boolean atLeast) {
        super(url);
        this.position = position;
        this.limit = limit;
        this.atLeast = atLeast;
    }

    public float getPosition() {
        return this.position;
    }

    public boolean isAtLeast() {
        return this.atLeast;
    }
}
