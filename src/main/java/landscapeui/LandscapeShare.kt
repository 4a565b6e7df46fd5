package landscapeui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import rs.core.file.LocalFile
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

/** Shares a local landscape file with other apps. */
object LandscapeShare {
    /** A content uri of the landscape's file, given out through the file provider of this authority. */
    fun getFileUri(context: Context, info: LandscapeInfo, authority: String): Uri {
        val file = File(LocalFile(info.id).path)
        return FileProvider.getUriForFile(context, authority, file)
    }

    /** An intent that sends the file to an app the user picks. */
    fun createIntent(file: Uri): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "application/octet-stream"
        intent.putExtra(Intent.EXTRA_STREAM, file)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(intent, null)
    }

    /** A content uri of a file, given out through the file provider of this authority. */
    fun getUri(context: Context, file: File, authority: String): Uri =
        FileProvider.getUriForFile(context, authority, file)

    /** A task that makes the share intent of a landscape kept on the device. */
    fun create(info: LandscapeInfo): app.ui2.LandscapeSharer = app.ui2.LandscapeSharer(info)
}
