/*
 * Static helper that builds a Duration from a millisecond count, returning a new instance on every
 * call.
 */
package time.units;

public abstract class DurationFactory {
    public static final Duration of(long millis) {
        return new Duration(millis);
    }
}
