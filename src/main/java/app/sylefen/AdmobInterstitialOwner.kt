package app.sylefen

import yo.lib.mp.model.ad.InterstitialOwner

/**
 * To show Admobs interstitial ad.
 */
class AdmobInterstitialOwner(admobUnitId: String) : InterstitialOwner(admobUnitId) {
}
