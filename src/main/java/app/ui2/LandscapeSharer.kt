/*
 * A composite task that builds a share Intent for one landscape. On init it adds a check task that
 * asks LandscapePhotos whether the landscape has a photo. When that check finishes, a landscape
 * with a photo is packed by LandscapeFileTask and shared as a file URI, and one without gets a
 * link-share intent from ShareController. The intent can be read through getShareIntent or
 * resultIntent once the chain has run; it stays null if the file task yields no file.
 */
package app.ui2

import android.content.Context
import android.content.Intent
import platform.AppContext as AppContextProvider
import archive.LandscapeFileTask
import photos.LandscapePhotos
import rs.core.p
import rs.core.task.CompositeTask
import rs.core.task.PhotoCheckTask
import landscapeui.LandscapeShare as SharedFileIntents
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

class LandscapeSharer(
    private val landscapeInfo: LandscapeInfo
) : CompositeTask() {

    // resulting intent
    private var shareIntent: Intent? = null

    fun getLandscapeInfo(): LandscapeInfo {
        return landscapeInfo
    }

    fun getShareIntent(): Intent? {
        return shareIntent
    }

    override fun doInit() {
        val sharedPhotoTask = createPhotoCheckTask()
        // The share kind is chosen only after the check finishes, and the follow-up task is added
        // to this composite from inside that callback.
        sharedPhotoTask.onFinishSignal.add({ e ->
            shareLandscape(sharedPhotoTask.result)
        })
        add(sharedPhotoTask)
    }

    private fun createPhotoCheckTask(): PhotoCheckTask<Boolean> {
        return object : PhotoCheckTask<Boolean>() {
            override var result = false
            override fun doRun() {
                result = LandscapePhotos.instance.hasPhoto(landscapeInfo.id)
            }
        }
    }

    private fun shareLandscape(shareAsFile: Boolean) {
        // The isDir label in the log holds the has-photo result.
        p("AuthorLandscape", "sharing landscape type isDir=$shareAsFile")
        if (!shareAsFile) {
            prepareLinkShare()
            return
        }
        val task = LandscapeFileTask(landscapeInfo)
        task.onFinishSignal.add({ e ->
            val file = task.getFile()
            // A null file leaves shareIntent null; there is no fall back to a link share.
            if (file != null) {
                prepareFileShare(file)
            }
        })
        add(task)
    }

    private fun prepareFileShare(f: File) {
        // The intent is built with the application context, not an activity.
        var context: Context = AppContextProvider.getContext()
        val uri = SharedFileIntents.getUri(context, f, "yo.free.fileprovider")
        shareIntent = SharedFileIntents.createIntent(uri)
    }

    private fun prepareLinkShare() {
        shareIntent = ShareController.getShareIntent(AppContextProvider.getContext(), landscapeInfo)
    }

    fun resultIntent(): Intent? = shareIntent
}
