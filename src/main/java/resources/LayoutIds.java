/*
 * Layout resource ids: twenty-eight int literals named layout1 to layout28 in ascending value
 * order, followed by four fields whose ids come from yo.app.R.
 */
package resources;

/** Android layout IDs */
public abstract class LayoutIds {
    /**
     * Values are not contiguous: layout2 is 2131624429 and layout3 is 2131624432, so an id cannot
     * be computed from a neighbour by adding the index difference.
     */
    public static int layout1 = 2131624428;
    public static int layout2 = 2131624429;
    public static int layout3 = 2131624432;
    public static int layout4 = 2131624435;
    public static int layout5 = 2131624436;
    public static int layout6 = 2131624437;
    public static int layout7 = 2131624438;
    public static int layout8 = 2131624441;
    public static int layout9 = 2131624442;
    public static int layout10 = 2131624443;
    public static int layout11 = 2131624444;
    public static int layout12 = 2131624445;
    public static int layout13 = 2131624446;
    public static int layout14 = 2131624447;
    public static int layout15 = 2131624452;
    public static int layout16 = 2131624454;
    public static int layout17 = 2131624455;
    public static int layout18 = 2131624456;
    public static int layout19 = 2131624457;
    public static int layout20 = 2131624458;
    public static int layout21 = 2131624459;
    public static int layout22 = 2131624460;
    public static int layout23 = 2131624461;
    public static int layout24 = 2131624462;
    public static int layout25 = 2131624464;
    public static int layout26 = 2131624465;
    public static int layout27 = 2131624469;
    public static int layout28 = 2131624472;
    /**
     * newCardItem and the three fields below each read a different pay_sheet layout, unlike
     * DrawableIds where several names share one resource.
     */
    public static int newCardItem = yo.app.R.layout.pay_sheet_new_card_item;
    /** The payment sheet's list rows: a bank app, a bank of the fast-payment system, a payment method. */
    public static int bankAppItem = yo.app.R.layout.pay_sheet_bank_app_item;
    /**
     * This field keeps a resource-style name but reads pay_sheet_bank_item, so search by the R
     * name, not the field name, to find its layout.
     */
    public static int rustore_sdk_pay_view_bank = yo.app.R.layout.pay_sheet_bank_item;
    public static int paymentMethodItem = yo.app.R.layout.pay_sheet_method_item;
}
