/*
 * Holds three style resource ids as plain int literals for static lookup.
 */
package resources;

/** Android style IDs */
public abstract class StyleIds {
    public static int style1 = 2132083150;
    public static int style2 = 2132083509;
    public static int style3 = 2132083510;
}
