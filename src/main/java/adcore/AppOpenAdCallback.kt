package adcore

/** Events of an app-open ad while it is shown; each has an empty default. */
abstract class AppOpenAdCallback {
    open fun onAdShown() {}

    open fun onAdDismissed() {}

    open fun onFailedToShow(errorCode: Int) {}
}
