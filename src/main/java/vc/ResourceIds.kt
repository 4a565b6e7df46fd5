package vc

import yo.app.R

/** Views of the card's cover (cover_view) and of its list footer's error row (footer_error). */
object ViewIds {
    val landscape_thumbnail_cover: Int get() = R.id.landscape_thumbnail_cover
    val landscape_cover: Int get() = R.id.landscape_cover
    val progress: Int get() = R.id.progress
    val retry_button: Int get() = R.id.retry_button
    val message: Int get() = R.id.message
}

/** Sizes of the card's cover. */
object Dimens {
    val cover_height: Int get() = R.dimen.cover_height
}

/** The cover's row layout. */
object CoverLayoutIds {
    val cover_item: Int get() = R.layout.cover_item
}
