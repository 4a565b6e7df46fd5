package saf

import android.content.Context

/** Documents reached through the storage access framework (folders the user granted), through the given context's content resolver. */
class AndroidDocumentAccess(val context: Context)
