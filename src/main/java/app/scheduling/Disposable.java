/*
 * Handle for work that can be cancelled, and a way to ask whether it already has been.
 */
package app.scheduling;

public interface Disposable {
    boolean isDisposed();

    void dispose();
}
