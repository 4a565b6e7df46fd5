package adui

import yo.app.R

/** The id of the stub view ("remove ads") shown in the banner container while no banner is. */
object AdStubIds {
    val stub = R.id.ads_stub
}
