/*
 * Asks the native UI for a JPEG from source and stores it on host. It then gets a new landscape id
 * and queues a pending save of the photo bytes with a nomedia file, all inside one CompositeTask.
 * The page finishes when that task completes without being cancelled and the page is still
 * running. doStart first makes the main screen non-interactive and starts a wait-screen task
 * unless the host already has one.
 */
package yo.lib.mp.window.edit

import i18n.Localizer
import logging.Log
import photo.PhotoImage
import app.preload.WindowController
import rs.core.p
import rs.core.task.CompositeTask
import rs.core.task.WrapperTask
import rs.core.task.ImmediateTask
import rs.lib.mp.ui.DialogButton
import yo.lib.mp.model.YoModel

class NativePickPhotoPage(
    val source: WindowController.ImageSource,
) : NativePage() {

    private fun onImagePicked(image:PhotoImage?) {
        host.photoJpg = image
        val data = image?.bytes
        p("photoJpg=" + data)
        // With no image or no bytes the page goes back and starts no task.
        if (data == null) {
            host.onBackAction()
            return
        }
        val t = CompositeTask()
        t.name = "NativePickPhotoPage, create files"
        val landscapeIdTask = YoModel.landscapeManager.diskRepo.acquireNewId()
        // The save task is added to t inside this listener, once the id is known.
        landscapeIdTask.onFinishSignal.add {
            val landscapeId = landscapeIdTask.id
            if (landscapeId == null) {
                Log.error(IllegalStateException("acquireNewId() failed"))
                // Cancelling makes t's finish handler return early; the alert's callback then
                // opens the picker again.
                t.cancel()
                val dialog = host.win.nativeUi.createAlert()
                dialog.setTitle(Localizer.translate("Error"))
                dialog.setMessage("acquireNewId()")
                dialog.addButton(DialogButton("OK"))
                dialog.setCallback {
                    pickImage()
                }
                dialog.show()
                return@add
            }
            host.landscapeId = landscapeId
            p("landscapeIdTask.onFinish(), landscapeId=" + landscapeId)
            // save photo as jpg
            val task = host.requestPendingSaveTask()
            task.includeNomediaFile = true
            task.photoJpg = checkNotNull(host.photoJpg).bytes
            val feedTask = WrapperTask(task)
            feedTask.watcher = true
            t.add(feedTask)
            host.checkNextDiskOperation()
        }
        t.add(landscapeIdTask)
        // Finishing needs a non-cancelled task and a still running page.
        t.onFinishSignal.add {
            p("NativePickPhotoPage.onFinish saving")
            if (t.isCancelled) {
                return@add
            }
            if (isRunning()) {
                host.requireLandscapeId()
                finish()
            }
        }
        t.start()
    }

    override fun doStart() {
        host.maskPng = null
        glThreadController.post {
            val s = host.win.glView.mainScreen()
            s.isInteractive = false
            val screen = s
            screen.invalidate()
        }

        // The host keeps one wait-screen task, so a restart of this page does not run a second
        // one.
        if (host.waitScreenManualTask == null) {
            val task = ImmediateTask()
            host.waitScreenManualTask = task
            glThreadController.post {
                val s = host.win.glView.mainScreen()
                p("NativePickPhotoPage.doStart(), before toCheckStuck=false")
                s.runTask(task, true)
            }
        }

        pickImage()
    }

    private fun pickImage() {
        host.win.nativeUi.requestImage(source, PhotoImage.Format.JPEG) { it:PhotoImage? ->
            p("AuthorLandscape.Wizard", "received image from $source")
            onImagePicked(it)
        }
    }

    override fun doFinish() {
    }
}
