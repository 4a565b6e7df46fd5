/*
 * Process-wide access point for a primary and a secondary Scheduler, kept in static fields.
 */
package app.scheduling;

public final class Schedulers {
    public static final Schedulers INSTANCE = new Schedulers();

    private static Scheduler primaryScheduler;
    private static Scheduler secondaryScheduler;

    /**
     * The constructor is private, so INSTANCE is the only object whose monitor the getters lock.
     */
    private Schedulers() {
    }

    public final Scheduler getSecondaryScheduler() {
        // Reads under the same lock that guards both fields, so callers see the latest stored
        // reference.
        synchronized (this) {
            return secondaryScheduler;
        }
    }

    public final Scheduler getPrimaryScheduler() {
        synchronized (this) {
            return primaryScheduler;
        }
    }

}
