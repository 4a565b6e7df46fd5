/*
 * Static hooks for rebind events (start, end, skip, success, failure, unsupported element), each
 * of which ignores its arguments and returns at once, so calls have no effect, need no order and
 * accept a null reporter.
 */
package rebind;

import com.yandex.div.core.view2.reuse.ComplexRebindReporter;
import com.yandex.div.core.view2.reuse.RebindTask;

public abstract class RebindReporting {
    public static void reportRebindStart(ComplexRebindReporter reporter) {
        // do nothing
    }

    public static void reportRebindEnd(ComplexRebindReporter reporter) {
        // do nothing
    }

    public static void reportRebindSkip(ComplexRebindReporter reporter) {
        // do nothing
    }

    public static void reportRebindSuccess(ComplexRebindReporter reporter) {
        // do nothing
    }

    public static void reportRebindFailure(ComplexRebindReporter reporter) {
        // do nothing
    }

    /**
     * The exception is neither rethrown nor recorded here, so callers must handle it themselves.
     */
    public static void reportUnsupportedElement(ComplexRebindReporter reporter, RebindTask.UnsupportedElementException e) {
        // do nothing
    }
}
