/*
 * Opens the landscape organizer scrolled to one landscape, either from an explicit id or from a
 * link parsed by LandscapeUrlParser. openLandscapeCard stores the id, comment and domain in
 * fields. showLandscapeCard then builds a card item and a parameter map from those fields, logs an
 * analytics event, and hands both to the organizer through the controller's fragment window.
 * setController can replace the controller that receives later opens.
 */
package app.ui2

import analytics.Analytics
import android.net.Uri
import comments.ReplyToCommentParams
import platform.Platform
import landscape.organizer.NativeLandscapeRegistry
import state.LandscapeViewItem
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import rs.core.p

class LandscapeCardController(landscapeOrganizerController: LandscapeOrganizerController) {
    /**
     * Starts as a fixed landscape URL built from Platform.domain until openLandscapeCard replaces
     * it; getLandscapeId does not touch controller, so it is safe to call before init.
     */
    private var landscapeId = getLandscapeId()

    private var comment: String? = null
    private var domain: String? = null

    private var controller: LandscapeOrganizerController

    companion object {
        fun createCardItem(landscapeId: String): LandscapeViewItem {
            val item = LandscapeViewItem("some other category", landscapeId)
            item.isEnabled = true
            item.landscapeId = Uri.parse(landscapeId).lastPathSegment ?: landscapeId
            item.thumbnailUrl = if (LandscapeInfo.isRemote(landscapeId)) {
                LandscapeServer.resolvePhotoThumbnailUrl(item.landscapeId)
            } else if (LandscapeInfo.isNative(landscapeId)) {
                NativeLandscapeRegistry.instance.findThumbnailUrl(landscapeId)
            }
            else {
                null
            }
            return item
        }
    }

    init {
        controller = landscapeOrganizerController
    }

    fun setController(controller: LandscapeOrganizerController) {
        this.controller = controller
    }

    private fun getLandscapeId(): String = "http://landscape.${Platform.domain}/l/634"

    fun openFromUrl(url: String) {
        val parsedLandscapeLink = LandscapeUrlParser.parse(url)
        // The comment and domain from the link go along to the organizer; both can be null when
        // openLandscapeCard is called directly.
        openLandscapeCard(parsedLandscapeLink.landscapeId, parsedLandscapeLink.comment, parsedLandscapeLink.domain)
    }

    fun openLandscapeCard(landscapeId: String, comment:String? = null, domain:String? = null) {
        p("LandscapeCardController", "openLandscapeCard: $landscapeId, comment=$comment, domain=$domain")
        this.landscapeId = landscapeId
        this.comment = comment
        this.domain = domain

        showLandscapeCard()
    }

    private fun showLandscapeCard() {
        val cardItem = createCardItem(landscapeId)

        val params = HashMap<String, Any>()

        val replyToCommentParams = ReplyToCommentParams(comment, cardItem, domain)

        // The scroll target is the full id, not the short one set on the card item.
        params["extra_scroll_to_landscape"] = landscapeId
        params["extra_scroll_to_middle"] = true;
        params["reply_to_comment_params"] = replyToCommentParams.toMap()
        Analytics.logEvent("action", mapOf("name" to "view_landscape_card_open_landscape"))
        // The card is shown by opening the organizer, so the current controller's fragment must
        // have a window at this point.
        controller.fragment.win.openLandscapeOrganizer(landscapeId, params)
    }
}
