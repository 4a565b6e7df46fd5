package app.hud;

/**
 * Single instance that gives the default font family.
 */
public final class DefaultFont {
    public static final DefaultFont INSTANCE = new DefaultFont();

    private DefaultFont() {
    }

    public final String getFontFamily() {
        return "sans-serif";
    }
}
