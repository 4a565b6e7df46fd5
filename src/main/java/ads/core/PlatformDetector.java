package ads.core;

/**
 * Whether the app runs on a cross-platform framework other than Unity (PlatformFlags checks Unity
 * itself): Flutter's or React Native's host classes are on the class path.
 */
public final class PlatformDetector {
    private PlatformDetector() {
    }

    public static boolean isDetected() {
        return hasClass("io.flutter.embedding.engine.FlutterEngine") || hasClass("com.facebook.react.ReactActivity");
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
