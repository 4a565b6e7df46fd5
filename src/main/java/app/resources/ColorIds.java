/*
 * Holds twenty-six colour resource ids, resourceA to resourceZ, as public non-final static ints.
 */
package app.resources;

public abstract class ColorIds {
    /**
     * resourceA stands apart. The rest rise from 2131624354, consecutive through resourceQ at
     * 2131624369, then with gaps: R is 2131624372 and S is 2131624380.
     */
    public static int resourceA = 2131623987;
    public static int resourceB = 2131624354;
    public static int resourceC = 2131624355;
    public static int resourceD = 2131624356;
    public static int resourceE = 2131624357;
    public static int resourceF = 2131624358;
    public static int resourceG = 2131624359;
    public static int resourceH = 2131624360;
    public static int resourceI = 2131624361;
    public static int resourceJ = 2131624362;
    public static int resourceK = 2131624363;
    public static int resourceL = 2131624364;
    public static int resourceM = 2131624365;
    public static int resourceN = 2131624366;
    public static int resourceO = 2131624367;
    public static int resourceP = 2131624368;
    public static int resourceQ = 2131624369;
    public static int resourceR = 2131624372;
    public static int resourceS = 2131624380;
    public static int resourceT = 2131624381;
    public static int resourceU = 2131624385;
    public static int resourceV = 2131624386;
    public static int resourceW = 2131624387;
    public static int resourceX = 2131624388;
    public static int resourceY = 2131624389;
    public static int resourceZ = 2131624390;
}
