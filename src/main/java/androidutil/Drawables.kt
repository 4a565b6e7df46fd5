package androidutil

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** The drawable [resId] tinted with [color]; null when the resource has none. */
fun tintedIcon(context: Context, resId: Int, color: Int): Drawable? {
    val drawable = ContextCompat.getDrawable(context, resId) ?: return null
    val tinted = DrawableCompat.wrap(drawable.mutate())
    DrawableCompat.setTint(tinted, color)
    return tinted
}
