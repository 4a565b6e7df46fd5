package cardmodel

import commento.client.CommentoUrls
import landscapeui.LandscapeItemId
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/** The landscape a card shows: its id, its info when the program knows it, and its comments page. */
class LandscapeCardData(val landscapeId: String) {
    val info: LandscapeInfo?
        get() = LandscapeInfoCollection.getOrCreate(landscapeId)

    /** The landscape's short id: "village" for a built-in one, "634" for a server one. */
    val shortId: String
        get() = if (LandscapeInfo.isNative(landscapeId)) NativeLandscapeIds.findShortId(landscapeId) else LandscapeServer.getShortId(landscapeId)

    /** The path of the landscape's comments on the comment server. */
    val commentsId: String
        get() = CommentoUrls.landscapePath(shortId)

    /** Built-in and server landscapes have comments; the user's own ones do not. */
    fun hasComments(): Boolean = LandscapeInfo.isNative(landscapeId) || LandscapeInfo.isRemote(landscapeId)

    fun serialize(): String = LandscapeItemId.fromId(landscapeId).serialize()
}

/** An item of the card's menu: its id, its title, and whether it shows on the toolbar. */
class CardMenuItem(val id: Int, val title: String, val isShownAsAction: Boolean)

/** The card's menu. */
class CardMenuState(items: List<CardMenuItem>) {
    val actions = Actions(items)

    class Actions(private val items: List<CardMenuItem>) {
        fun list(): List<CardMenuItem> = items
    }
}
