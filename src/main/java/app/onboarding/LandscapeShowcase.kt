/*
 * Builds a showcase overlay that highlights a target view with a translated prompt in the showcase
 * color and runs onDismiss from its listener. The builder's single-letter setters receive the
 * text, the color, three true flags and half the pixel size of 48 dp.
 */
package app.onboarding

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import ui.Dimensions
import i18n.Localizer
import uk.co.deanwild.materialshowcaseview.IShowcaseListener
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import res.ColorIds

object LandscapeShowcase {
    @JvmStatic
    fun createShowcase(
        activity: Activity,
        target: View,
        onDismiss: () -> Unit,
    ): MaterialShowcaseView {
        val objectColor = ContextCompat.getColor(activity, ColorIds.showcase)
        return MaterialShowcaseView
            .Builder(activity)
            .setTarget(target)
            .i(
                Localizer.translate("Create landscape from your photo"),
            )
            .e(objectColor)
            .h(true)
            .c(true)
            .b(true)
            .f(Dimensions.dpToPx(activity, 48) / 2)
            .setListener(
                object : IShowcaseListener {
                    // Left empty, so nothing happens on this callback.
                    override fun a(showcaseView: MaterialShowcaseView) {}

                    // onDismiss runs only from this callback.
                    override fun b(showcaseView: MaterialShowcaseView) {
                        onDismiss.invoke()
                    }
                },
            ).build()
    }
}
