package apphost

import android.content.Context

/** The Android platform the host runs on, reached through the application context. */
class PlatformHelper(val context: Context)
