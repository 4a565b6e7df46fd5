/*
 * Holds three theme attribute ids as public non-final static ints.
 */
package app.resources;

public abstract class ThemeAttrIds {
    public static int resourceA = 2130772027;
    public static int resourceB = 2130772029;
    public static int resourceC = 2130772030;
}
