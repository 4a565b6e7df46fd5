/*
 * Holds three animation resource ids as plain int literals for static lookup.
 */
package resources;

/** Android animation IDs */
public abstract class AnimIds {
    public static int anim1 = 2130772037;
    public static int anim2 = 2130772039;
    public static int anim3 = 2130772040;
}
