/*
 * Holds a dialog button's label and click action; dismissOnClick is always true.
 */
package rs.lib.mp.ui

class DialogButton(val text: String, val action: (() -> Unit)? = null) {
    val dismissOnClick: Boolean = true
}
