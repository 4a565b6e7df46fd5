// Stand-in for DivKit (com.yandex.div), not served here: only the members the project's code calls.
package com.yandex.div.core.images;

/** Loads an image, or its bytes, from a URI and hands the result to the callback. */
public interface DivImageLoader {
    LoadReference loadImage(String imageUrl, DivImageDownloadCallback callback);

    LoadReference loadImageBytes(String imageUrl, DivImageDownloadCallback callback);
}
