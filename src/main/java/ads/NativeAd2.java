/*
 * Native ad extended with the text, rating and icon fields a view needs to render it; the icon is
 * wrapped as a Drawable holder.
 */
package ads;

import android.graphics.drawable.Drawable;

public interface NativeAd2 extends NativeAd {
    int getStarRating2();

    Object getExtras();

    String getAdvertiser2();

    String getHeadline2();

    String getStore();

    String getBody();

    String getCallToAction();

    String getPrice();

    Double getRating();

    NativeAdImage getIcon();

    interface NativeAdImage {
        Drawable getDrawable();
    }
}
