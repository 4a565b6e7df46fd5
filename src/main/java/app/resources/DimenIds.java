/*
 * Holds dimension resource ids: nine literal values, resourceA to resourceI, and one copied from
 * the generated R class.
 */
package app.resources;

public abstract class DimenIds {
    public static int resourceA = 2131166661;
    public static int resourceB = 2131166679;
    public static int resourceC = 2131166690;
    public static int resourceD = 2131166691;
    public static int resourceE = 2131166741;
    public static int resourceF = 2131166751;
    public static int resourceG = 2131166752;
    public static int resourceH = 2131166754;
    public static int resourceI = 2131166757;
    /** The top padding of the payment screens' content (welritec.payment.core). */
    public static int childPaddingTop = yo.app.R.dimen.childPaddingTop;
}
