package zg

import yo.app.R

/** Rows of the card's list footer: loading, and an error with a retry button. */
object LayoutIds {
    val footer_progress: Int get() = R.layout.footer_progress
    val footer_error: Int get() = R.layout.footer_error
}
