/*
 * String resource ids: sixty-two int literals named string1 to string62 in ascending value order,
 * then eight coupon and bonus messages taken from yo.app.R. Code reads every field statically, and
 * nothing in the class needs an instance. The numbered names say only where a value sits in the
 * list, not which text it is.
 */
package resources;

/** Android string IDs */
public abstract class StringIds {
    /**
     * Consecutive ids are common but not guaranteed: string6 to string8 run 2132017823 to
     * 2132017825, while string9 jumps to 2132017827, so never derive one field from another by
     * arithmetic.
     */
    public static int string1 = 2132017788;
    public static int string2 = 2132017816;
    public static int string3 = 2132017819;
    public static int string4 = 2132017820;
    public static int string5 = 2132017822;
    public static int string6 = 2132017823;
    public static int string7 = 2132017824;
    public static int string8 = 2132017825;
    public static int string9 = 2132017827;
    public static int string10 = 2132017828;
    public static int string11 = 2132017829;
    public static int string12 = 2132017830;
    public static int string13 = 2132017831;
    public static int string14 = 2132017838;
    public static int string15 = 2132017839;
    public static int string16 = 2132017840;
    public static int string17 = 2132017841;
    public static int string18 = 2132017843;
    public static int string19 = 2132017845;
    public static int string20 = 2132017846;
    public static int string21 = 2132017847;
    public static int string22 = 2132017848;
    public static int string23 = 2132017850;
    public static int string24 = 2132017852;
    public static int string25 = 2132017854;
    public static int string26 = 2132017855;
    public static int string27 = 2132017856;
    public static int string28 = 2132017857;
    public static int string29 = 2132017858;
    public static int string30 = 2132017859;
    public static int string31 = 2132017860;
    public static int string32 = 2132017861;
    public static int string33 = 2132017862;
    public static int string34 = 2132017863;
    public static int string35 = 2132017864;
    public static int string36 = 2132017865;
    public static int string37 = 2132017867;
    public static int string38 = 2132017868;
    public static int string39 = 2132017869;
    public static int string40 = 2132017870;
    public static int string41 = 2132017875;
    public static int string42 = 2132017876;
    public static int string43 = 2132017878;
    public static int string44 = 2132017879;
    public static int string45 = 2132017880;
    public static int string46 = 2132017884;
    public static int string47 = 2132017885;
    public static int string48 = 2132017886;
    public static int string49 = 2132017888;
    public static int string50 = 2132017889;
    public static int string51 = 2132017890;
    public static int string52 = 2132017891;
    public static int string53 = 2132017892;
    public static int string54 = 2132017893;
    public static int string55 = 2132017894;
    public static int string56 = 2132017895;
    public static int string57 = 2132017896;
    public static int string58 = 2132017897;
    public static int string59 = 2132017902;
    public static int string60 = 2132017903;
    public static int string61 = 2132017905;
    public static int string62 = 2132017906;
    /**
     * The coupon group keeps four fields in a fixed pattern: selection error, unselect error, then
     * a locked message for select and one for unselect; each field name equals its R name, so a
     * rename must change both sides.
     */
    public static int sdk_pay_coupon_selection_error = yo.app.R.string.sdk_pay_coupon_selection_error;
    public static int sdk_pay_coupon_unselect_error = yo.app.R.string.sdk_pay_coupon_unselect_error;
    public static int sdk_pay_coupon_select_locked_message = yo.app.R.string.sdk_pay_coupon_select_locked_message;
    public static int sdk_pay_coupon_unselect_locked_message = yo.app.R.string.sdk_pay_coupon_unselect_locked_message;
    /**
     * Mirrors the four coupon fields one for one under a bonuses prefix; adding a case to one
     * group without the other leaves the two sets unequal.
     */
    public static int sdk_pay_bonuses_selection_error = yo.app.R.string.sdk_pay_bonuses_selection_error;
    public static int sdk_pay_bonuses_unselect_error = yo.app.R.string.sdk_pay_bonuses_unselect_error;
    public static int sdk_pay_bonuses_select_locked_message = yo.app.R.string.sdk_pay_bonuses_select_locked_message;
    public static int sdk_pay_bonuses_unselect_locked_message = yo.app.R.string.sdk_pay_bonuses_unselect_locked_message;
}
