/*
 * Holds three int arrays of attribute ids, filled in the static initializer when the class loads,
 * and two sets of int indices. styleIndex0–5 run 0 to 5, the index range of the six-entry
 * styleableAttrs. styleIndexAlt0–3 run 0 to 3, the index range of the four-entry
 * styleableAttrsSmall. All fields are public and non-final.
 */
package app.resources;

public abstract class StyleableIds {
    public static int[] styleableAttrs;
    public static int[] styleableAttrsLong;
    public static int[] styleableAttrsSmall;
    /**
     * Has no initializer, so Java sets it to 0; styleIndexAlt0 gets 0 the same way.
     */
    public static int styleIndex0;
    public static int styleIndex1 = 1;
    public static int styleIndex2 = 2;
    public static int styleIndex3 = 3;
    public static int styleIndex4 = 4;
    public static int styleIndex5 = 5;
    public static int styleIndexAlt0;
    public static int styleIndexAlt1 = 1;
    public static int styleIndexAlt2 = 2;
    public static int styleIndexAlt3 = 3;

    static {
        styleableAttrs = new int[]{16842766, 16843087, 2130969740, 2130969741, 2130969742, 2130969743};
        // Holds 76 consecutive values, 2130969869 to 2130969944, so entry i is 2130969869 + i; the
        // StyleAttrIds values fall inside this range.
        styleableAttrsLong = new int[]{2130969869, 2130969870, 2130969871, 2130969872, 2130969873, 2130969874, 2130969875, 2130969876,
                2130969877, 2130969878, 2130969879, 2130969880, 2130969881, 2130969882, 2130969883, 2130969884, 2130969885,
                2130969886, 2130969887, 2130969888, 2130969889, 2130969890, 2130969891, 2130969892, 2130969893, 2130969894,
                2130969895, 2130969896, 2130969897, 2130969898, 2130969899, 2130969900, 2130969901, 2130969902, 2130969903,
                2130969904, 2130969905, 2130969906, 2130969907, 2130969908, 2130969909, 2130969910, 2130969911, 2130969912,
                2130969913, 2130969914, 2130969915, 2130969916, 2130969917, 2130969918, 2130969919, 2130969920, 2130969921,
                2130969922, 2130969923, 2130969924, 2130969925, 2130969926, 2130969927, 2130969928, 2130969929, 2130969930,
                2130969931, 2130969932, 2130969933, 2130969934, 2130969935, 2130969936, 2130969937, 2130969938, 2130969939,
                2130969940, 2130969941, 2130969942, 2130969943, 2130969944};
        // Starts with 16842766, the same first value as styleableAttrs; its other three entries
        // differ from that array.
        styleableAttrsSmall = new int[]{16842766, 16843014, 2130970450, 2130970451};
    }
}
