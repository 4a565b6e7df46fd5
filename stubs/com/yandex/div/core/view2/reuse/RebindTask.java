// Stand-in for DivKit (com.yandex.div), not served here: only the members the project's code calls.
package com.yandex.div.core.view2.reuse;

/** A rebind of a view tree to new data. */
public final class RebindTask {
    private RebindTask() {
    }

    /** Thrown when the new data holds an element that a rebind cannot handle. */
    public static class UnsupportedElementException extends RuntimeException {
        public UnsupportedElementException(String message) {
            super(message);
        }
    }
}
