package state

import util.Args

/** A screen a view model asks to open for a result: its request code and arguments. */
class NavigationState(val requestCode: Int, val args: Args? = null)
