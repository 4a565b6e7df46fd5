package layoututil

import android.content.Context
import android.view.Menu
import androidx.core.view.forEach

/** Sizes of cards. */
object CardDimensions {
    /** A card's base size: a third of the screen's shorter side. */
    fun baseSize(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return minOf(metrics.widthPixels, metrics.heightPixels) / 3
    }
}

/** Menus whose items show their icons' tint also in the overflow list. */
object MenuTinter {
    fun apply(menu: Menu) {
        menu.forEach { item -> item.icon?.let { item.icon = it.mutate() } }
    }
}
