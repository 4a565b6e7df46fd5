package id

/** How the landscape looks at the moment: dark while the sun is below the horizon. */
class LandscapeAppearance(private val context: LandscapeContext) {
    fun isDark(): Boolean = context.getPositions().sun.elevation < 0.0

    fun isNight(): Boolean = isDark()

    /** Lamps and headlights are on at night. */
    fun isEnabled(): Boolean = isDark()
}
