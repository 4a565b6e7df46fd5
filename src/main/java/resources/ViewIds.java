/*
 * View ids: 118 int literals named view1 to view118, then eleven fields that take their ids from
 * yo.app.R. All are static, so code reads them as ViewIds.name without an instance. The numbered
 * names give only a field's place in ascending value order, not which view it is, so look a view
 * up by its value rather than its index.
 */
package resources;

/** Android view IDs */
public abstract class ViewIds {
    /**
     * Values climb but not evenly: view2 to view9 run 2131427507 to 2131427514, one apart per
     * step, while view10 jumps to 2131427532, so an id cannot be derived from its index.
     */
    public static int view1 = 2131427488;
    public static int view2 = 2131427507;
    public static int view3 = 2131427508;
    public static int view4 = 2131427509;
    public static int view5 = 2131427510;
    public static int view6 = 2131427511;
    public static int view7 = 2131427512;
    public static int view8 = 2131427513;
    public static int view9 = 2131427514;
    public static int view10 = 2131427532;
    public static int view11 = 2131427603;
    public static int view12 = 2131427607;
    public static int view13 = 2131427613;
    public static int view14 = 2131427615;
    public static int view15 = 2131427616;
    public static int view16 = 2131427661;
    public static int view17 = 2131427687;
    public static int view18 = 2131427706;
    public static int view19 = 2131427708;
    public static int view20 = 2131427709;
    public static int view21 = 2131427710;
    public static int view22 = 2131427775;
    public static int view23 = 2131427799;
    public static int view24 = 2131427858;
    public static int view25 = 2131427859;
    public static int view26 = 2131427860;
    public static int view27 = 2131427861;
    public static int view28 = 2131427864;
    public static int view29 = 2131427876;
    public static int view30 = 2131427879;
    /**
     * view30 at 2131427879 to view31 at 2131428280 is the largest step in the list, 401, yet the
     * two fields stay adjacent by name.
     */
    public static int view31 = 2131428280;
    public static int view32 = 2131428281;
    public static int view33 = 2131428378;
    public static int view34 = 2131428392;
    public static int view35 = 2131428407;
    public static int view36 = 2131428431;
    public static int view37 = 2131428436;
    public static int view38 = 2131428437;
    public static int view39 = 2131428438;
    public static int view40 = 2131428439;
    public static int view41 = 2131428441;
    public static int view42 = 2131428442;
    public static int view43 = 2131428443;
    public static int view44 = 2131428445;
    public static int view45 = 2131428484;
    public static int view46 = 2131428485;
    public static int view47 = 2131428486;
    public static int view48 = 2131428488;
    public static int view49 = 2131428489;
    public static int view50 = 2131428490;
    public static int view51 = 2131428491;
    public static int view52 = 2131428497;
    public static int view53 = 2131428499;
    public static int view54 = 2131428500;
    public static int view55 = 2131428504;
    public static int view56 = 2131428505;
    public static int view57 = 2131428506;
    public static int view58 = 2131428514;
    public static int view59 = 2131428515;
    public static int view60 = 2131428529;
    public static int view61 = 2131428547;
    public static int view62 = 2131428548;
    public static int view63 = 2131428549;
    public static int view64 = 2131428552;
    public static int view65 = 2131428573;
    public static int view66 = 2131428594;
    public static int view67 = 2131428595;
    public static int view68 = 2131428596;
    public static int view69 = 2131428598;
    public static int view70 = 2131428600;
    public static int view71 = 2131428601;
    /**
     * view72 to view93 form an unbroken run of 22 values, 2131428612 through 2131428633, and
     * view94 then skips to 2131428635.
     */
    public static int view72 = 2131428612;
    public static int view73 = 2131428613;
    public static int view74 = 2131428614;
    public static int view75 = 2131428615;
    public static int view76 = 2131428616;
    public static int view77 = 2131428617;
    public static int view78 = 2131428618;
    public static int view79 = 2131428619;
    public static int view80 = 2131428620;
    public static int view81 = 2131428621;
    public static int view82 = 2131428622;
    public static int view83 = 2131428623;
    public static int view84 = 2131428624;
    public static int view85 = 2131428625;
    public static int view86 = 2131428626;
    public static int view87 = 2131428627;
    public static int view88 = 2131428628;
    public static int view89 = 2131428629;
    public static int view90 = 2131428630;
    public static int view91 = 2131428631;
    public static int view92 = 2131428632;
    public static int view93 = 2131428633;
    public static int view94 = 2131428635;
    public static int view95 = 2131428668;
    public static int view96 = 2131428669;
    public static int view97 = 2131428673;
    public static int view98 = 2131428678;
    public static int view99 = 2131428741;
    public static int view100 = 2131428742;
    public static int view101 = 2131428743;
    public static int view102 = 2131428748;
    public static int view103 = 2131428749;
    public static int view104 = 2131428750;
    public static int view105 = 2131428765;
    public static int view106 = 2131428766;
    public static int view107 = 2131428768;
    public static int view108 = 2131428769;
    public static int view109 = 2131428808;
    public static int view110 = 2131428809;
    public static int view111 = 2131428874;
    public static int view112 = 2131428877;
    public static int view113 = 2131428939;
    public static int view114 = 2131428950;
    public static int view115 = 2131428964;
    public static int view116 = 2131428965;
    public static int view117 = 2131428966;
    public static int view118 = 2131428967;
    /** A payment way's widget row (app.checkbox). */
    public static int widgetText = yo.app.R.id.widgetText;
    public static int widgetIcon = yo.app.R.id.widgetIcon;
    public static int widgetCheckbox = yo.app.R.id.widget_checkbox;
    /** The payment sheet's list rows. */
    public static int bankAppLogo = yo.app.R.id.bankAppLogo;
    public static int bankAppName = yo.app.R.id.bankAppName;
    public static int paymentLogoImage = yo.app.R.id.paymentLogoImage;
    public static int bankLogoImage = yo.app.R.id.bankLogoImage;
    public static int bankNameText = yo.app.R.id.bankNameText;
    public static int selectionMarker = yo.app.R.id.selectionMarker;
    public static int itemImage = yo.app.R.id.itemImage;
    public static int itemText = yo.app.R.id.itemText;
}
