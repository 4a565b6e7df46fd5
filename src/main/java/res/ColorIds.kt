package res

import yo.app.R

/** Colours of the program's own views. */
object ColorIds {
    val showcase: Int get() = R.color.showcase
}
