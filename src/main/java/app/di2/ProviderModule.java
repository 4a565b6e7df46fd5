/*
 * Supplies the session config that AppComponent's SessionProvider reads.
 */
package app.di2;

import sessions.SessionModel;

public interface ProviderModule {
    SessionModel.Config getConfig();
}
