package adkit

/** An ad that can be shown on the screen (ads.AdDisplayer shows it over an Activity). */
interface DisplayableAd
