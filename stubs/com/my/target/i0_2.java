// Stand-in for myTarget SDK (com.my.target:mytarget-sdk), not served here: its minified class i0,
// written from its callers (ads/core/VisibilityTracker measures its ad view with it).
package com.my.target;

import android.graphics.Rect;
import android.view.View;

public final class i0_2 {
    private i0_2() {
    }

    /** The share of the view's area shown on screen, in percent: 0 when it is hidden, detached or of no size. */
    public static double b(View view) {
        if (!view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return 0;
        }
        Rect rect = new Rect();
        if (!view.getGlobalVisibleRect(rect)) {
            return 0;
        }
        return 100.0 * rect.width() * rect.height() / ((double) view.getWidth() * view.getHeight());
    }
}
