package yo.activity.guide

import app.preload.AppWindow
import tutorial.GuideController
import tutorial.NewLandscapeGuide
import tutorial.SwipeTutorialGuide

/** The guides of the Android window: the first guide, Help's swipe tutorial and the guides notifications open; no HUD, sale or egg-hunt guide on this host. */
class AndroidGuideController(window: AppWindow) : GuideController(window) {
    override fun tryShowHudGuide(): Boolean = false

    override fun tryShowSaleGuide(): Boolean = false

    /**
     * What follows a time-swipe tutorial that ended by itself: no other guide on this host (the
     * window's time-swipe tutorial runs once; the next start picks the next due guide).
     */
    override fun showSwipeGuide() {
    }

    override fun tryShowEggGuide(): Boolean = false

    /** A notification told of a new version. */
    fun showNewVersionGuide(title: String?) {
        val guide = NewVersionGuide(this, title)
        guide.launchOnStart = true
        startGuide(guide)
    }

    /** A notification offers a landscape; its title and message replace the guide's texts. */
    fun showLandscapeGuide(title: String?, message: String?, landscapeId: String) {
        val guide = NewLandscapeGuide(this, landscapeId, null)
        title?.let { guide.getActions().setTitle(it) }
        message?.let { guide.getActions().setSubtitle(it) }
        guide.launchOnStart = true
        startGuide(guide)
    }

    /** Shows the default guide (the swipe tutorial) as the builder sets it up. */
    fun showGuide(builder: GuideBuilder) {
        if (builder.onceOnly && getCurrentGuide() != null) {
            return
        }
        startGuide(SwipeTutorialGuide(this))
    }
}
