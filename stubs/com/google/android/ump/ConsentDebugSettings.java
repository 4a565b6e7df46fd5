// Stand-in for Google User Messaging Platform (com.google.android.ump:user-messaging-platform), not served here: no consent form; consent is reported not required.
// Only the members the project's code calls.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    ConsentDebugSettings() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
