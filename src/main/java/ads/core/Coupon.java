package ads.core;

import java.util.ArrayList;

/**
 * One ad's statistics: its progress and viewability stats. Each getter gives a new list that its
 * VisibilityTracker consumes: progress stats ordered so the next to reach (the lowest position) is
 * last.
 */
public final class Coupon {
    private final ArrayList<ProgressStat> progressStats = new ArrayList<>();
    private final ArrayList<ViewabilityStat> viewabilityStats = new ArrayList<>();

    private Coupon() {
    }

    public static Coupon newInstance() {
        return new Coupon();
    }

    public ArrayList<ProgressStat> getProgressStats() {
        ArrayList<ProgressStat> stats = new ArrayList<>(progressStats);
        stats.sort((a, b) -> Float.compare(b.getPosition(), a.getPosition()));
        return stats;
    }

    public ArrayList<ViewabilityStat> getViewabilityStats() {
        return new ArrayList<>(viewabilityStats);
    }
}
