package app.content

import android.net.Uri
import apphost.AppHost

/** A content uri's source: local when the program's own file provider serves it, else remote. */
class ContentInfo(val authority: String) {
    fun isLocal(): Boolean = authority == AppHost.fileProviderAuthority

    fun isRemote(): Boolean = !isLocal()
}

object ContentInfos {
    /** Null for a uri that is not a content uri with an authority. */
    fun parse(uri: String): ContentInfo? {
        val u = Uri.parse(uri)
        if (u.scheme != "content") return null
        return ContentInfo(u.authority ?: return null)
    }
}
