/*
 * Holds five integer resource ids, resourceA to resourceE, in public non-final static fields.
 */
package app.resources;

public abstract class BooleanIds {
    public static int resourceA = 2132084149;
    public static int resourceB = 2132084194;
    public static int resourceC = 2132084202;
    public static int resourceD = 2132084208;
    public static int resourceE = 2132084210;
}
