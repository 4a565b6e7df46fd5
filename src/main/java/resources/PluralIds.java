/*
 * Holds three plural resource ids as plain int literals for static lookup.
 */
package resources;

/** Android plural IDs */
public abstract class PluralIds {
    public static int plural1 = 2131886088;
    public static int plural2 = 2131886089;
    public static int plural3 = 2131886090;
}
