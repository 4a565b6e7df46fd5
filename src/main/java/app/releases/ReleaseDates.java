/*
 * Singleton holding fixed timestamps. Each is computed once during static initialisation, in field
 * order, by Clock.makeTime with its time-of-day arguments all zero. Each getter returns one stored
 * long and never calls Clock again, so results do not change for the life of the class.
 */
package app.releases;

import time.Clock;

/**
 * Fixed timestamps built once at class load by Clock.makeTime. Every getter returns the same
 * precomputed value.
 */
public final class ReleaseDates {
    /**
     * INSTANCE is created before the timestamp fields are set, but the private constructor reads
     * none of them, so that order has no effect.
     */
    public static final ReleaseDates INSTANCE = new ReleaseDates();
    private static final long dec12Release = Clock.makeTime(2009, 12, 12, 0, 0, 0);
    private static final long dec26Release = Clock.makeTime(2009, 12, 26, 0, 0, 0);
    private static final long dec29Release = Clock.makeTime(2009, 12, 29, 0, 0, 0);
    private static final long jan10Release = Clock.makeTime(2010, 1, 10, 0, 0, 0);
    private static final long jan15Release = Clock.makeTime(2010, 1, 15, 0, 0, 0);
    private static final long jun1Release = Clock.makeTime(2009, 6, 1, 0, 0, 0);

    private ReleaseDates() {
    }

    public final long getDec12Timestamp() {
        return dec12Release;
    }

    public final long getDec26Timestamp() {
        return dec26Release;
    }

    public final long getJan10Timestamp() {
        return jan10Release;
    }

    public final long getJan15Timestamp() {
        return jan15Release;
    }

    public final long getJun1Timestamp() {
        return jun1Release;
    }
}
