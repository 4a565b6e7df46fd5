package appcore;

/**
 * The application's configuration, as handed out by an AppComponent.
 */
public interface AppConfig {
}
