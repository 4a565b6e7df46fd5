// Stand-in for myTarget SDK (com.my.target:mytarget-sdk), not served here: loads no ad.
// Only the members the project's code calls.
package com.my.target.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.my.target.common.models.IAdLoadingError;
import com.my.target.common.models.NoFill;

/** Banner view that stays empty: every load reports "no ad" to the listener. */
public class MyTargetView extends FrameLayout {
    private MyTargetViewListener listener;

    public MyTargetView(Context context) {
        super(context);
    }

    public void setSlotId(int slotId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    public void load() {
        NoFill.post(new NoFill.Callback() {
            @Override
            public void onNoAd(IAdLoadingError error) {
                if (listener != null) listener.onNoAd(error, MyTargetView.this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    public interface MyTargetViewListener {
        void onLoad(MyTargetView view);

        void onNoAd(IAdLoadingError error, MyTargetView view);

        void onShow(MyTargetView view);

        void onClick(MyTargetView view);
    }

    /** Banner size in dp. */
    public static final class AdSize {
        public static final AdSize ADSIZE_320x50 = new AdSize(320, 50);

        private final int width;
        private final int height;

        private AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** A full-width 50 dp banner for the screen's current width. */
        public static AdSize getAdSizeForCurrentOrientation(Context context) {
            android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return new AdSize((int) (dm.widthPixels / dm.density), 50);
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
