package state

import util.Args

/** A screen a view model asks to open for a result: its request code and arguments. */
class NavigationState(val requestCode: Int, val args: Args? = null) {
    /** The screen to open, as screens that know it by id read it. */
    val id: Int get() = requestCode

    val params: Args? get() = args
}
