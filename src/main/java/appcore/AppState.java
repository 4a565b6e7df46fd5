package appcore;

/**
 * The application's state, as handed out by an AppComponent.
 */
public interface AppState {
}
