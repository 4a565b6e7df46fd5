/*
 * Holds eight style ids as public non-final static ints; the values run consecutively from
 * 2131951650 to 2131951657, so resourceH equals resourceA + 7.
 */
package app.resources;

public abstract class StyleIds {
    public static int resourceA = 2131951650;
    public static int resourceB = 2131951651;
    public static int resourceC = 2131951652;
    public static int resourceD = 2131951653;
    public static int resourceE = 2131951654;
    public static int resourceF = 2131951655;
    public static int resourceG = 2131951656;
    public static int resourceH = 2131951657;
}
