/*
 * Holds three colour value ids as public non-final static ints.
 */
package app.resources;

public abstract class ColorValueIds {
    public static int resourceA = 2131100712;
    public static int resourceB = 2131100732;
    public static int resourceC = 2131100735;
}
