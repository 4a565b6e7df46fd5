package common

import android.content.Context
import java.io.File

/** Where the program keeps its files. */
object AppInfo {
    /** The program's folder on external storage (null when that storage is not available). */
    fun getExternalDir(context: Context): File? = context.getExternalFilesDir(null)
}
