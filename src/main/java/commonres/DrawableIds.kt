package commonres

import yo.app.R

/** Drawables shared by the program's screens. */
object DrawableIds {
    val restore: Int get() = R.drawable.ic_restore
}
