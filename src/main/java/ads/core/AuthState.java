package ads.core;

import rs.core.MpLoggerKt;

/**
 * The ad code's log: its debug and error lines go to the program's log.
 */
public final class AuthState {
    private AuthState() {
    }

    public static void debug(String message) {
        MpLoggerKt.p(message);
    }

    public static void error(String message) {
        MpLoggerKt.severe(message);
    }
}
