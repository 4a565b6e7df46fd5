package comments

import state.LandscapeViewItem

/** Opens a landscape card at a comment to reply to: the comment id, the landscape and the comments domain. */
class ReplyToCommentParams(val comment: String?, val item: LandscapeViewItem, val domain: String?) {
    /** The params as the organizer's open options carry them. */
    fun toMap(): Map<String, String?> = mapOf(
        "comment" to comment,
        "landscapeId" to item.landscapeId,
        "domain" to domain
    )
}
