package app.hud;

/**
 * Single instance that gives the default font family.
 */
public final class DefaultFont {
    public static final DefaultFont INSTANCE = new DefaultFont();

    /** The default font family (getFontFamily()), as Kotlin callers read it. */
    public static final String fontFamily = "sans-serif";

    private DefaultFont() {
    }

    public final String getFontFamily() {
        return "sans-serif";
    }
}
