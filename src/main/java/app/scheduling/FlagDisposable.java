/*
 * Disposable that only records cancellation in a flag.
 */
package app.scheduling;

public final class FlagDisposable implements Disposable {

    /**
     * Volatile so that a dispose call on one thread is seen by isDisposed on another.
     */
    private volatile boolean disposed;

    public FlagDisposable() {
    }

    @Override
    public boolean isDisposed() {
        return this.disposed;
    }

    @Override
    public void dispose() {
        // Repeated calls are harmless, and nothing ever sets the flag back to false.
        this.disposed = true;
    }
}
