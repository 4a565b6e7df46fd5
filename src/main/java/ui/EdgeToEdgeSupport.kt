package ui

import android.content.Context
import android.os.Build

/** Whether windows draw under the system bars and take their insets (edge to edge, Android 11 on). */
object EdgeToEdgeSupport {
    fun isSupported(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}
