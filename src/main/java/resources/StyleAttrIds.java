/*
 * Theme attribute ids: nineteen int literals, then three toggle attributes read from yo.app.R.
 */
package resources;

/** Android attribute IDs */
public abstract class StyleAttrIds {
    /**
     * styleAttr1 to styleAttr19 ascend in value; styleAttr5 to styleAttr9 are consecutive,
     * 2130970074 to 2130970078, but gaps occur elsewhere, so refer to them by name only.
     */
    public static int styleAttr1 = 2130970066;
    public static int styleAttr2 = 2130970068;
    public static int styleAttr3 = 2130970071;
    public static int styleAttr4 = 2130970073;
    public static int styleAttr5 = 2130970074;
    public static int styleAttr6 = 2130970075;
    public static int styleAttr7 = 2130970076;
    public static int styleAttr8 = 2130970077;
    public static int styleAttr9 = 2130970078;
    public static int styleAttr10 = 2130970080;
    public static int styleAttr11 = 2130970081;
    public static int styleAttr12 = 2130970086;
    public static int styleAttr13 = 2130970087;
    public static int styleAttr14 = 2130970088;
    public static int styleAttr15 = 2130970091;
    public static int styleAttr16 = 2130970094;
    public static int styleAttr17 = 2130970097;
    public static int styleAttr18 = 2130970098;
    public static int styleAttr19 = 2130970101;
    /**
     * The three toggle fields cover the on state, its border and its button, and each field name
     * matches its R attribute name exactly.
     */
    public static int ruStoreStateToggleOn = yo.app.R.attr.ruStoreStateToggleOn;
    public static int ruStoreStateToggleOnBorder = yo.app.R.attr.ruStoreStateToggleOnBorder;
    public static int ruStoreStateToggleOnButton = yo.app.R.attr.ruStoreStateToggleOnButton;
}
