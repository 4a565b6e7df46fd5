/*
 * Static helpers around a DivImageLoader. Preloading is reported as off, and the two load methods
 * forward to loadImage and loadImageBytes, ignoring the extra int argument.
 */
package app.image;

import com.yandex.div.core.images.DivImageDownloadCallback;
import com.yandex.div.core.images.DivImageLoader;
import com.yandex.div.core.images.LoadReference;

public abstract class ImageLoadingHelper {

    /**
     * Returns false for any loader.
     */
    public static Boolean isPreloadEnabled(DivImageLoader loader) {
        return Boolean.FALSE;
    }

    public static LoadReference loadImageRef(
            DivImageLoader loader,
            String uri,
            DivImageDownloadCallback callback,
            int alg
    ) {
        return loader.loadImage(uri, callback);
    }

    public static LoadReference loadImageBytesRef(
            DivImageLoader loader,
            String uri,
            DivImageDownloadCallback callback,
            int alg
    ) {
        return loader.loadImageBytes(uri, callback);
    }
}
