/*
 * Holds integer string resource ids in public non-final static fields. Two lettered groups use
 * literal values. Named fields then copy their ids from the generated R class and are grouped by
 * the screens they serve.
 */
package app.resources;

public abstract class StringIds {
    /**
     * The _up group runs A to S only (19 fields) over 2132017754–2132017787. It begins one above
     * resourceZ at 2132017753, so the two lettered groups form one ascending sequence with gaps,
     * e.g. 2132017755 for B_up and 2132017763 for C_up.
     */
    public static int resourceA_up = 2132017754;
    public static int resourceB_up = 2132017755;
    public static int resourceC_up = 2132017763;
    public static int resourceD_up = 2132017764;
    public static int resourceE_up = 2132017768;
    public static int resourceF_up = 2132017769;
    public static int resourceG_up = 2132017770;
    public static int resourceH_up = 2132017771;
    public static int resourceI_up = 2132017772;
    public static int resourceJ_up = 2132017775;
    public static int resourceK_up = 2132017777;
    public static int resourceL_up = 2132017779;
    public static int resourceM_up = 2132017780;
    public static int resourceN_up = 2132017781;
    public static int resourceO_up = 2132017782;
    public static int resourceP_up = 2132017783;
    public static int resourceQ_up = 2132017784;
    public static int resourceR_up = 2132017785;
    public static int resourceS_up = 2132017787;
    /**
     * The unsuffixed group, A to Z, spans 2132017702–2132017753 and is the lower part of that
     * sequence. Values skip, such as C at 2132017705 and D at 2132017718, so no id can be derived
     * from its neighbour.
     */
    public static int resourceA = 2132017702;
    public static int resourceB = 2132017703;
    public static int resourceC = 2132017705;
    public static int resourceD = 2132017718;
    public static int resourceE = 2132017719;
    public static int resourceF = 2132017722;
    public static int resourceG = 2132017724;
    public static int resourceH = 2132017725;
    public static int resourceI = 2132017726;
    public static int resourceJ = 2132017727;
    public static int resourceK = 2132017728;
    public static int resourceL = 2132017729;
    public static int resourceM = 2132017733;
    public static int resourceN = 2132017735;
    public static int resourceO = 2132017736;
    public static int resourceP = 2132017737;
    public static int resourceQ = 2132017738;
    public static int resourceR = 2132017739;
    public static int resourceS = 2132017740;
    public static int resourceT = 2132017741;
    public static int resourceU = 2132017742;
    public static int resourceV = 2132017744;
    public static int resourceW = 2132017745;
    public static int resourceX = 2132017747;
    public static int resourceY = 2132017749;
    public static int resourceZ = 2132017753;
    /** SMS verification (app.verification.sms). */
    public static int codeSentOn = yo.app.R.string.codeSentOn;
    public static int nativeSmsCodeExpired = yo.app.R.string.nativeSmsCodeExpired;
    public static int countdownAfter = yo.app.R.string.countdownAfter;
    /** Payment results (payment.errors, payment.success). */
    public static int closedByUserMessage = yo.app.R.string.closedByUserMessage;
    public static int paymentFailedMessage = yo.app.R.string.paymentFailedMessage;
    public static int resultUnknownMessage = yo.app.R.string.resultUnknownMessage;
    public static int payment_success_message = yo.app.R.string.payment_success_message;
    /** The device check before a card payment (payment.flow2). */
    public static int ru_router_device_auth_title = yo.app.R.string.ru_router_device_auth_title;
    public static int ru_router_device_auth_cancel = yo.app.R.string.ru_router_device_auth_cancel;
    public static int ru_router_device_auth_cancelled = yo.app.R.string.ru_router_device_auth_cancelled;
    public static int ru_router_device_auth_locked = yo.app.R.string.ru_router_device_auth_locked;
    public static int ru_router_device_auth_unknown = yo.app.R.string.ru_router_device_auth_unknown;
}
