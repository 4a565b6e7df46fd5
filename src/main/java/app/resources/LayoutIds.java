/*
 * Maps names to integer layout resource ids in public non-final static fields, grouped by suffix:
 * _up, none, 0 and 02. Each group covers its own value range, and the ranges don't overlap.
 * Alphabetical order of the names doesn't follow value order across groups. From lowest to highest
 * the order is plain, _up, 02, R0–Z0, then A0–Q0.
 */
package app.resources;

public abstract class LayoutIds {
    /**
     * The _up group runs A to Z (26 fields) over 2131427642–2131428217, just below resourceA02 at
     * 2131428219. Values rise with the letter but with gaps, such as 2131427651 for C and
     * 2131427661 for D.
     */
    public static int resourceA_up = 2131427642;
    public static int resourceB_up = 2131427650;
    public static int resourceC_up = 2131427651;
    public static int resourceD_up = 2131427661;
    public static int resourceE_up = 2131427681;
    public static int resourceF_up = 2131427691;
    public static int resourceG_up = 2131427764;
    public static int resourceH_up = 2131427818;
    public static int resourceI_up = 2131427872;
    public static int resourceJ_up = 2131427878;
    public static int resourceK_up = 2131427928;
    public static int resourceL_up = 2131428005;
    public static int resourceM_up = 2131428006;
    public static int resourceN_up = 2131428007;
    public static int resourceO_up = 2131428016;
    public static int resourceP_up = 2131428018;
    public static int resourceQ_up = 2131428059;
    public static int resourceR_up = 2131428084;
    public static int resourceS_up = 2131428089;
    public static int resourceT_up = 2131428185;
    public static int resourceU_up = 2131428186;
    public static int resourceV_up = 2131428190;
    public static int resourceW_up = 2131428214;
    public static int resourceX_up = 2131428215;
    public static int resourceY_up = 2131428216;
    public static int resourceZ_up = 2131428217;
    /**
     * The unsuffixed group, A to Z, holds the lowest values here, 2131427441–2131427620. B is
     * 2131427442 but C is 2131427444, so ids aren't consecutive and none can be computed from a
     * neighbour.
     */
    public static int resourceA = 2131427441;
    public static int resourceB = 2131427442;
    public static int resourceC = 2131427444;
    public static int resourceD = 2131427445;
    public static int resourceE = 2131427488;
    public static int resourceF = 2131427496;
    public static int resourceG = 2131427515;
    public static int resourceH = 2131427523;
    public static int resourceI = 2131427554;
    public static int resourceJ = 2131427555;
    public static int resourceK = 2131427556;
    public static int resourceL = 2131427557;
    public static int resourceM = 2131427558;
    public static int resourceN = 2131427581;
    public static int resourceO = 2131427582;
    public static int resourceP = 2131427587;
    public static int resourceQ = 2131427588;
    public static int resourceR = 2131427589;
    public static int resourceS = 2131427593;
    public static int resourceT = 2131427608;
    public static int resourceU = 2131427609;
    public static int resourceV = 2131427610;
    public static int resourceW = 2131427612;
    public static int resourceX = 2131427614;
    public static int resourceY = 2131427618;
    public static int resourceZ = 2131427620;
    /**
     * The 0 group falls into two ascending runs. A0–Q0 span 2131428862–2131429023, while R0–Z0
     * span 2131428586–2131428857. So resourceZ0 is smaller than resourceA0, and sorting these
     * names won't sort their values.
     */
    public static int resourceA0 = 2131428862;
    public static int resourceB0 = 2131428892;
    public static int resourceC0 = 2131428893;
    public static int resourceD0 = 2131428894;
    public static int resourceE0 = 2131428917;
    public static int resourceF0 = 2131428918;
    public static int resourceG0 = 2131428926;
    public static int resourceH0 = 2131428932;
    public static int resourceI0 = 2131428938;
    public static int resourceJ0 = 2131428983;
    public static int resourceK0 = 2131429013;
    public static int resourceL0 = 2131429014;
    public static int resourceM0 = 2131429015;
    public static int resourceN0 = 2131429016;
    public static int resourceO0 = 2131429017;
    public static int resourceP0 = 2131429019;
    public static int resourceQ0 = 2131429023;
    public static int resourceR0 = 2131428586;
    public static int resourceS0 = 2131428709;
    public static int resourceT0 = 2131428710;
    public static int resourceU0 = 2131428711;
    public static int resourceV0 = 2131428712;
    public static int resourceW0 = 2131428824;
    public static int resourceX0 = 2131428834;
    public static int resourceY0 = 2131428850;
    public static int resourceZ0 = 2131428857;
    /**
     * The 02 group stops at Q02 (17 fields) and spans 2131428219–2131428509, between the top of
     * the _up group and resourceR0 at 2131428586.
     */
    public static int resourceA02 = 2131428219;
    public static int resourceB02 = 2131428220;
    public static int resourceC02 = 2131428277;
    public static int resourceD02 = 2131428358;
    public static int resourceE02 = 2131428359;
    public static int resourceF02 = 2131428360;
    public static int resourceG02 = 2131428361;
    public static int resourceH02 = 2131428379;
    public static int resourceI02 = 2131428433;
    public static int resourceJ02 = 2131428434;
    public static int resourceK02 = 2131428444;
    public static int resourceL02 = 2131428449;
    public static int resourceM02 = 2131428450;
    public static int resourceN02 = 2131428451;
    public static int resourceO02 = 2131428493;
    public static int resourceP02 = 2131428494;
    public static int resourceQ02 = 2131428509;
    /** A payment way's widget row (app.checkbox). */
    public static int checkboxWidget = yo.app.R.layout.checkbox_widget;
}
