/*
 * Shared Disposable that can never be cancelled: isDisposed always returns false and dispose does
 * nothing.
 */
package app.scheduling;

public final class NeverDisposable implements Disposable {
    public static final NeverDisposable INSTANCE = new NeverDisposable();

    private NeverDisposable() {
    }

    @Override
    public boolean isDisposed() {
        return false;
    }

    @Override
    public void dispose() {
    }
}
