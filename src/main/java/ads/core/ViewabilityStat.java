package ads.core;

/**
 * A viewability stat: sent once the view has shown at least limit percent of itself for
 * minDuration, or, when inverted, once it has not; startPosition is where that stretch began (-1:
 * none yet).
 */
public class ViewabilityStat extends Stat {
    public final int limit;
    public final float minDuration;
    public final boolean inverted;
    private float startPosition = -1.0f;

    public ViewabilityStat(String url, int limit, float minDuration, boolean inverted) {
        super(url);
        this.limit = limit;
        this.minDuration = minDuration;
        this.inverted = inverted;
    }

    public float getStartPosition() {
        return this.startPosition;
    }

    public void setStartPosition(float startPosition) {
        this.startPosition = startPosition;
    }
}
