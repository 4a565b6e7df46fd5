// Stand-in for DivKit (com.yandex.div), not served here: only the members the project's code calls.
package com.yandex.div.core.view2.reuse;

/** Receives the outcome of a rebind of a view tree. */
public interface ComplexRebindReporter {
}
