package permission

import android.content.Context

/** Storage permissions on Android (writing to shared storage before scoped storage), asked in the given context. */
class AndroidStoragePermissions(val context: Context)
