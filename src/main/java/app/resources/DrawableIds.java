/*
 * Holds drawable resource ids: five literals and a pair of row backgrounds copied from the
 * generated R class.
 */
package app.resources;

public abstract class DrawableIds {
    public static int resourceA = 2131231498;
    public static int resourceB = 2131231499;
    public static int resourceC = 2131231505;
    public static int resourceD = 2131231531;
    public static int resourceE = 2131231533;
    /** A payment way's widget row, chosen and not (app.checkbox). */
    public static int selectedBackground = yo.app.R.drawable.rub_item_widget_elected;
    public static int defaultBackground = yo.app.R.drawable.rub_item_widget_regular;
}
