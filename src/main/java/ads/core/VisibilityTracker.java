/*
 * Fires progress and viewability statistics for a view as scroll positions cross their thresholds.
 * onScroll reads the view through a weak reference and calls update. update pops the progress
 * stats that are due and moves each viewability stat through its start, wait and finish states.
 * Everything due goes out in one StatSender batch, and every sent stat is removed, so none fires
 * twice until reset clears both lists.
 */
package ads.core;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Visibility and duration checker for statistics events.
 */

public final class VisibilityTracker {
    public final ArrayList statistics;
    public final ArrayList trackers;
    public float lastPosition = -1.0f;
    /**
     * Weak so the tracker does not keep a detached view alive; once the reference is cleared,
     * onScroll passes a null context.
     */
    public WeakReference viewRef;

    public VisibilityTracker(ArrayList statistics, ArrayList trackers) {
        this.trackers = trackers;
        this.statistics = statistics;
    }

    public static VisibilityTracker create(Coupon coupon) {
        ArrayList statistics = coupon.getProgressStats();
        ArrayList trackers = coupon.getViewabilityStats();

        return new VisibilityTracker(statistics, trackers);
    }

    public void reset() {
        if (viewRef != null) {
            viewRef.clear();
        }

        trackers.clear();
        statistics.clear();
        viewRef = null;
    }

    public void update(double duration, float top, float bottom, Context context) {
        int last;
        ProgressStat stat;
        int limit;
        boolean reached;
        ViewabilityStat tracker;
        if (statistics.isEmpty() && trackers.isEmpty()) {
            return;
        }
        if (context != null) {
            ArrayList toSend = new ArrayList<>();
            // Takes from the end while the last stat's position is at or below top, so the list
            // must keep its smallest position last.
            while (!statistics.isEmpty()) {
                last = statistics.size() - 1;
                if (FloatUtils.compare(((ProgressStat) statistics.get(last)).getPosition(), top) == 1) {
                    break;
                }

                stat = (ProgressStat) statistics.remove(last);
                limit = stat.limit;
                reached = limit <= duration;
                boolean atLeast = stat.isAtLeast();
                // Sent only when reaching the limit matches isAtLeast. For example, limit 50 with
                // duration 60 is sent only if isAtLeast is true; otherwise the stat is dropped.
                if ((reached && atLeast) || (!reached && !atLeast)) {
                    toSend.add(stat);
                }

            }

            float visibleArea = bottom - top;
            Iterator trackerIterator = trackers.iterator();
            while (trackerIterator.hasNext()) {
                tracker = (ViewabilityStat) trackerIterator.next();

                boolean belowLimit = duration < tracker.limit;
                float start = tracker.getStartPosition();
                boolean notStarted = start < 0.0f;

                // A visible area below minDuration ends the tracker while it is under its limit or
                // not started; only non-inverted trackers are reported.
                if ((FloatUtils.compare(visibleArea, tracker.minDuration) == -1) && (belowLimit || notStarted)) {
                    if (!tracker.inverted) {
                        toSend.add(tracker);
                    }
                } else if (belowLimit) {
                    tracker.setStartPosition(-1.0f);
                    continue;
                } else if (notStarted) {
                    // Records top as the start; a later call ends the tracker once top has moved
                    // at least minDuration past it.
                    tracker.setStartPosition(top);
                    continue;
                } else if (FloatUtils.compare(top - start, tracker.minDuration) == -1) {
                    continue;
                } else if (tracker.inverted) {
                    toSend.add(tracker);
                }

                trackerIterator.remove();
            }

            if (!toSend.isEmpty()) {
                StatSender.send(toSend, context);
            }

            return;
        }

        // Without a context nothing is sent; every viewability tracker restarts from -1.
        Iterator iterator = trackers.iterator();
        while (iterator.hasNext()) {
            ((ViewabilityStat) iterator.next()).setStartPosition(-1.0f);
        }
    }

    public void onScroll(float top, float bottom) {
        Context context;
        double audioPosition = 0.0d;
        // Skips when top is above bottom and has moved less than 1.0 since the last call. For
        // example, top 10.4 after 10.0 with bottom 50 is skipped.
        if (FloatUtils.compare(top, bottom) == -1 && Math.abs(top - lastPosition) < 1.0f) {
            return;
        }

        View view;
        if (viewRef != null && (view = (View) viewRef.get()) != null) {
            // The value from i0_2.b is passed to update as its duration.
            audioPosition = com.my.target.i0_2.b(view);
            context = view.getContext();
        } else {
            context = null;
        }

        update(audioPosition, top, bottom, context);
        lastPosition = top;
    }

    public void setView(View view) {
        if (view == null && viewRef != null) {
            viewRef.clear();
            return;
        }
        viewRef = new WeakReference(view);
    }
}
