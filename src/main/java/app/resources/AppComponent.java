/*
 * Declares getters for config, state and logger objects and one method receiving an Android
 * Intent; implementations supply all behaviour.
 */
package app.resources;

import android.content.Intent;

import appcore.AppConfig;
import appcore.AppLogger;
import appcore.AppState;

public interface AppComponent {
    AppConfig getConfig();

    AppState getState();

    void handleIntent(Intent intent);

    AppLogger getLogger();
}
