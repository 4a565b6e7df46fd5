// Stand-in for DivKit (com.yandex.div), not served here: only the members the project's code calls.
package com.yandex.div.core.images;

/** A started image load. */
public interface LoadReference {
}
