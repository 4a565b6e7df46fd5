/*
 * Loads a drawable through ContextCompat and throws IllegalStateException when it resolves to
 * null.
 */
package res

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object UiUtil {
    fun getDrawable(context: Context, id: Int): Drawable = checkNotNull(ContextCompat.getDrawable(context, id))
}
