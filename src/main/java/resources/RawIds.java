/*
 * Holds nine raw resource ids as int literals in ascending value order; values skip, as raw2
 * 2131951617 to raw3 2131951624 shows, and raw1 to raw9 is only list position.
 */
package resources;

/** Android raw resource IDs */
public abstract class RawIds {
    public static int raw1 = 2131951616;
    public static int raw2 = 2131951617;
    public static int raw3 = 2131951624;
    public static int raw4 = 2131951625;
    public static int raw5 = 2131951639;
    public static int raw6 = 2131951643;
    public static int raw7 = 2131951644;
    public static int raw8 = 2131951660;
    public static int raw9 = 2131951661;
}
