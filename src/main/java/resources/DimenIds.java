/*
 * Dimension resource ids: five fixed int literals plus two switch sizes.
 */
package resources;

/** Android dimen IDs */
public abstract class DimenIds {
    public static int dimen1 = 2131166800;
    public static int dimen2 = 2131166834;
    public static int dimen3 = 2131166838;
    public static int dimen4 = 2131166843;
    public static int dimen5 = 2131166844;
    /**
     * These two take their value from yo.app.R instead of a literal, so they follow that class's
     * ids.
     */
    public static int ruStoreSwitchWidth = yo.app.R.dimen.ruStoreSwitchWidth;
    public static int ruStoreSwitchHeight = yo.app.R.dimen.ruStoreSwitchHeight;
}
