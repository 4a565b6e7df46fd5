package res

import yo.app.R

/** Views of the comment input box (in the card's comments heading). */
object ViewIds {
    val avatar: Int get() = R.id.avatar
    val send: Int get() = R.id.send
    val editor: Int get() = R.id.editor
}
