/*
 * Notified with the new visibility state when something is shown or hidden.
 */
package app.hud;

public interface VisibilityListener {
    void onVisibilityChanged(boolean isVisible);
}
