package extensions

import android.content.Context
import android.util.TypedValue

/** The colour a theme attribute of the context's theme names (0 when the theme gives it none). */
fun Context.getColorFromAttr(attr: Int): Int {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true)) return 0
    return if (value.resourceId != 0) getColor(value.resourceId) else value.data
}
