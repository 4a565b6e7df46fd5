/*
 * View wrapper that native ads are bound to and unbound from. It exposes the root view, a child
 * widget for each ad field and a close button, and it can be destroyed.
 */
package ads;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public interface NativeAdView2 {
    void bindNativeAd(NativeAd2 nativeAd);

    void unbindNativeAd(NativeAd2 nativeAd);

    boolean isBound();

    void destroy();

    View getView();

    TextView getHeadlineView();

    TextView getAdvertiserView();

    TextView getBodyView();

    TextView getCallToActionView();

    TextView getPriceView();

    RatingBar getRatingView();

    ImageView getIconView();

    View getMediaView();

    Button getCloseButton();
}
