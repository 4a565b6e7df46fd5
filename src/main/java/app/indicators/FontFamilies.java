/*
 * Singleton giving Android font family names: the regular family is "sans-serif", set once in a
 * static block, and the light family is "sans-serif-light".
 */
package app.indicators;

public final class FontFamilies {
    public static final FontFamilies instance = new FontFamilies();
    private static final String regularFamily;

    static {
        regularFamily = "sans-serif";
    }

    private FontFamilies() {
    }

    public final String getRegularFamily() {
        return regularFamily;
    }

    public final String getLightFamily() {
        return "sans-serif-light";
    }
}
