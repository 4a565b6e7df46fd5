// Stand-in for DivKit (com.yandex.div), not served here: only the members the project's code calls.
package com.yandex.div.core.images;

/** Receives the result of an image load. */
public abstract class DivImageDownloadCallback {
}
