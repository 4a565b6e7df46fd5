/*
 * Holds fifteen color resource ids as int literals, read statically as ColorIds.colorN; the
 * numbered names follow ascending value order, so N gives a field's place in this list and not
 * which color it is.
 */
package resources;

/** Android color IDs */
public abstract class ColorIds {
    public static int color1 = 2131100932;
    public static int color2 = 2131100947;
    public static int color3 = 2131100949;
    public static int color4 = 2131100951;
    public static int color5 = 2131100953;
    public static int color6 = 2131100955;
    public static int color7 = 2131100957;
    public static int color8 = 2131100961;
    public static int color9 = 2131100963;
    public static int color10 = 2131100974;
    public static int color11 = 2131100978;
    public static int color12 = 2131100990;
    public static int color13 = 2131100996;
    public static int color14 = 2131100998;
    public static int color15 = 2131101004;
}
