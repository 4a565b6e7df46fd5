// Stand-in for myTarget SDK (com.my.target:mytarget-sdk), not served here: loads no ad.
// Only the members the project's code calls.
package com.my.target.nativeads.banners;

import com.my.target.common.models.ImageData;

/** Never created: no native ad is loaded. */
public interface NativePromoBanner {
    String getTitle();

    String getDescription();

    String getCtaText();

    String getDomain();

    ImageData getIcon();

    float getRating();

    int getVotes();
}
