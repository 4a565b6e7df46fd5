/*
 * Builds one ViewTreeTraverser and a WindowTraverser that delegates to that same instance.
 */
package app.view.trace;

public class ViewTraverserFactory {
    /**
     * Returned by getViewTraverser and given to the WindowTraverser as its delegate.
     */
    private final ViewTreeTraverser windowTraverser = new ViewTreeTraverser();
    private final WindowTraverser viewTraverser = new WindowTraverser(windowTraverser);

    public ViewTraverser getWindowTraverser() {
        return viewTraverser;
    }

    public ViewTraverser getViewTraverser() {
        return windowTraverser;
    }
}
