/*
 * Holds seventeen style attribute ids, resourceA to resourceQ, as public non-final static ints.
 */
package app.resources;

public abstract class StyleAttrIds {
    /**
     * Every value here also appears in StyleableIds.styleableAttrsLong, whose entry i holds
     * 2130969869 + i. resourceA (2130969873) is entry 4 and resourceQ (2130969931) is entry 62.
     */
    public static int resourceA = 2130969873;
    public static int resourceB = 2130969874;
    public static int resourceC = 2130969876;
    public static int resourceD = 2130969877;
    public static int resourceE = 2130969878;
    public static int resourceF = 2130969880;
    public static int resourceG = 2130969881;
    public static int resourceH = 2130969882;
    public static int resourceI = 2130969884;
    public static int resourceJ = 2130969885;
    public static int resourceK = 2130969895;
    public static int resourceL = 2130969897;
    public static int resourceM = 2130969905;
    public static int resourceN = 2130969916;
    public static int resourceO = 2130969917;
    public static int resourceP = 2130969920;
    public static int resourceQ = 2130969931;
}
