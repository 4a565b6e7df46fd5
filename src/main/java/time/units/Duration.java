/*
 * Wraps a millisecond count and gives whole hours or total minutes by integer division. Results
 * truncate toward zero, so 5,400,000 ms gives 1 hour but 90 minutes, not 30.
 */
package time.units;

public final class Duration {
    private final long millis;

    public Duration(long millis) {
        this.millis = millis;
    }

    public final long getHours() {
        return this.millis / (long)3600000;
    }

    public final long getMinutes() {
        return this.millis / (long)60000;
    }
}
