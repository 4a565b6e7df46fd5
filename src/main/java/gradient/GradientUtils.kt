package gradient

import color.ColorAlpha
import color.ColorConverter

/** Reading colours off gradients (points ordered by position). */
object GradientUtils {
    /**
     * The colour and alpha at [position], blended between the points around it, into [out]; null
     * when [position] is outside the points.
     */
    fun sample(points: List<GradientPoint>, position: Float, out: ColorAlpha): ColorAlpha? {
        for (i in points.indices) {
            val b = points[i]
            if (position > b.position) continue
            if (i == 0 || b.position == points[i - 1].position) {
                out.color = b.color
                out.alpha = b.alpha
                return out
            }
            val a = points[i - 1]
            val t = (position - a.position) / (b.position - a.position)
            out.color = ColorConverter.blend(a.color, b.color, t)
            out.alpha = a.alpha + (b.alpha - a.alpha) * t
            return out
        }
        return null
    }
}
