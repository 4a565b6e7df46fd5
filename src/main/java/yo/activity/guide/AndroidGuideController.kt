package yo.activity.guide

import app.preload.AppWindow
import tutorial.GuideController
import tutorial.SwipeTutorialGuide

/** The guides of the Android window: the swipe tutorial; no HUD, sale or egg-hunt guide on this host. */
class AndroidGuideController(window: AppWindow) : GuideController(window) {
    override fun tryShowHudGuide(): Boolean = false

    override fun tryShowSaleGuide(): Boolean = false

    override fun showSwipeGuide() {
        startGuide(SwipeTutorialGuide(this))
    }

    override fun tryShowEggGuide(): Boolean = false
}
