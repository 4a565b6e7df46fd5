/*
 * Puts owner in the view's tag under RestarterTag.key; null clears it.
 */
package app.restart

import android.view.View

fun View.setRestarter(owner: RestartOwner?) {
    setTag(RestarterTag.key, owner)
}
