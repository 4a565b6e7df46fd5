package appcore;

/**
 * The application's logger, as handed out by an AppComponent.
 */
public interface AppLogger {
}
