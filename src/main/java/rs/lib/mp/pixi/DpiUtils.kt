package rs.lib.mp.pixi

/**
 * The screen density levels the program's assets come in, by index: 0 ldpi, 1 mdpi, 2 hdpi,
 * 3 xhdpi, 4 xxhdpi, 5 xxxhdpi.
 */
object DpiUtils {
    private val SCALES = floatArrayOf(0.75f, 1f, 1.5f, 2f, 3f, 4f)
    private val FOLDERS = arrayOf("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")

    /** Pixels per dp of each level. */
    fun scales(): FloatArray = SCALES

    /** The asset folder of each level ("xxhdpi/ui.png"). */
    fun resolutionFolders(): Array<String> = FOLDERS

    /** The dpi names of the scales, by index (ldpi, mdpi, ...), as logs label an atlas's dpi. */
    fun getDpiLabels(): Array<String> = resolutionFolders()

    /** Pixels per dp of level [dpiId]; NaN for an id that is no level. */
    fun getDpiScale(dpiId: Int): Float = SCALES.getOrElse(dpiId) { Float.NaN }

    /** The dpi names of the levels, by index, as the support report labels the UI's scale. */
    fun dpiIds(): Array<String> = FOLDERS
}
