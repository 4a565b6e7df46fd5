/*
 * Drawable resource ids: fourteen int literals, then named fields that alias yo.app.R drawables so
 * payment-sheet code can use its own names for them.
 */
package resources;

/** Android drawable IDs */
public abstract class DrawableIds {
    public static int drawable1 = 2131231583;
    public static int drawable2 = 2131231588;
    public static int drawable3 = 2131231589;
    public static int drawable4 = 2131231594;
    public static int drawable5 = 2131231601;
    public static int drawable6 = 2131231604;
    public static int drawable7 = 2131231610;
    public static int drawable8 = 2131231611;
    public static int drawable9 = 2131231615;
    public static int drawable10 = 2131231618;
    public static int drawable11 = 2131231619;
    public static int drawable12 = 2131231620;
    public static int drawable13 = 2131231622;
    public static int drawable14 = 2131231623;
    /** The payment sheet's list rows: a row, a chosen row, an image not loaded yet. */
    public static int rustore_sdk_pay_drawable_card = yo.app.R.drawable.rub_item_widget_regular;
    public static int rustore_sdk_pay_drawable_card_selected = yo.app.R.drawable.rub_item_widget_elected;
    public static int paymentMethodBackground = yo.app.R.drawable.rub_item_widget_regular;
    public static int paymentMethodSelectedBackground = yo.app.R.drawable.rub_item_widget_elected;
    /**
     * All three placeholder fields read pay_sheet_logo_placeholder, so they are one drawable under
     * three names and replacing that resource changes every one of them.
     */
    public static int bankAppLogoPlaceholder = yo.app.R.drawable.pay_sheet_logo_placeholder;
    public static int rustore_sdk_pay_drawable_ic_bank_logo_placeholder = yo.app.R.drawable.pay_sheet_logo_placeholder;
    public static int bankIconPlaceholder = yo.app.R.drawable.pay_sheet_logo_placeholder;
}
