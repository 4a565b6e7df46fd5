/*
 * Keeps a process-wide bit set of environment flags. Bit 2 is set when PlatformDetector reports
 * detection and bit 1 when Unity is found, both once at class load; callers set bits 4, 16 and 32.
 * initAsync passes the value to FlagsReporter on a background task.
 */
package ads.core;

import android.content.Context;

public abstract class PlatformFlags {

    public static int flags = 0;

    static {
        if (PlatformDetector.isDetected()) {
            flags |= 2;
        }
        if (isUnityPresent()) {
            flags |= 1;
        }
    }

    public static int getFlags() {
        return flags;
    }

    public static void initAsync(Context context) {
        // The lambda reads the static field when it runs, so changes made before then are
        // included.
        AsyncRunner.run(() -> FlagsReporter.getInstance(context).setFlags(flags));
    }

    public static boolean isUnityPresent() {
        boolean result = false;

        try {
            Class.forName("com.unity3d.player.UnityPlayerActivity");
            result = true;
        } catch (Throwable t) {
        }

        if (!result) {
            try {
                Runtime.getRuntime().loadLibrary("unity");
                result = true;
            } catch (Throwable th) {
            }
        }

        return result;
    }

    public static void markLegacy() {
        flags |= 4;
    }

    public static void setTestMode(boolean enabled) {
        // -17 has every bit set except 16, so disabling test mode turns 19 into 3.
        flags = enabled ? flags | 16 : flags & -17;
    }

    public static void setVerbose(boolean enabled) {
        flags = enabled ? flags | 32 : flags & -33;
    }
}
