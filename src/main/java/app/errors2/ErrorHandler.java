/*
 * Contract for reporting a throwable with an Action at four levels: error, warning, fatal, debug.
 */
package app.errors2;

import action.Action;

public interface ErrorHandler {
    void reportError(Throwable th, Action action);

    void reportWarning(Throwable th, Action action);

    void reportFatal(Throwable th, Action action);

    void reportDebug(Throwable th, Action action);
}
