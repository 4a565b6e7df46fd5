// Stand-in for myTarget SDK (com.my.target:mytarget-sdk), not served here: loads no ad.
// Only the members the project's code calls.
package com.my.target.common.models;

import android.graphics.Bitmap;

public class ImageData {
    protected ImageData() {
    }

    /** Size in bytes of the SDK's bitmap cache; nothing is cached here. */
    public static void setCacheSize(int maxSize) {
    }

    public Bitmap getBitmap() {
        return null;
    }
}
