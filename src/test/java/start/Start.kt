package start

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileOutputStream

/**
 * README's start command: runs the program in Robolectric the way the system starts it — the
 * Application, then the Activity an intent names (the launcher when none is named) — runs the
 * main looper for a while, prints the view tree and the program's log, and writes a PNG of the
 * window. Not a test: surefire runs it only when named (-Dtest=Start).
 *
 * System properties: start.location (lat,lon: where the device is; the first start finds its home
 * there), start.component (Activity, or screensaver or live wallpaper service, class), start.action, start.data (URI),
 * start.extras (key=value,key=value), start.menu (an overflow menu item's title, picked on the main
 * screen), start.seconds (default 5), start.qualifiers (Robolectric
 * qualifiers, e.g. w1280dp-h800dp-land for a tablet), start.png (default target/start.png),
 * start.landscape (a landscape id selected once the window is up, as the landscape organizer selects one;
 * a number is a landscape of the landscape server), start.image (a picture file: the organizer's gallery
 * button is pressed and the gallery answers with it), start.debug (true: the code's debug switch, MpLogger.rd, is on),
 * start.tap (controls of the main screen's stage tapped in turn, comma-separated, each named by its name or class:
 * NAME, or NAME/N for its N-th child), start.input (text typed into the open dialog's field, then its button pressed;
 * with start.menu and start.tap, the menu's dialog's, before the taps),
 * start.pick (landscape ids chosen in turn in the organizer, opened from the overflow menu; start.seconds run after each).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = yo.host.YoWindowApplication::class, shadows = [DeviceGeocoder::class])
class Start {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        if (System.getProperty("start.debug") == "true") rs.core.MpLogger.rd = true
        System.getProperty("start.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val context = RuntimeEnvironment.getApplication()
        val device = Device(context, System.getProperty("start.location")?.split(',')?.let { it[0].toDouble() to it[1].toDouble() })
        val intent = Intent(System.getProperty("start.action") ?: Intent.ACTION_MAIN)
        System.getProperty("start.data")?.let { intent.data = Uri.parse(it) }
        System.getProperty("start.extras")?.split(',')?.filter { it.contains('=') }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        val component = System.getProperty("start.component")
        if (component != null) {
            intent.component = ComponentName(context, component)
        } else if (intent.action == Intent.ACTION_MAIN) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.setPackage(context.packageName)
            val launcher = context.packageManager.queryIntentActivities(intent, 0).first().activityInfo
            intent.component = ComponentName(launcher.packageName, launcher.name)
        } else {
            val target = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
            intent.component = ComponentName(target.packageName, target.name)
        }
        println("start: $intent")

        // A screensaver is started as the system's dream manager starts it.
        val componentClass = Class.forName(intent.component!!.className)
        val dream = if (android.service.dreams.DreamService::class.java.isAssignableFrom(componentClass)) {
            @Suppress("UNCHECKED_CAST")
            device.startDream(componentClass as Class<out android.service.dreams.DreamService>)
        } else null
        // A live wallpaper is started as the system's wallpaper manager starts it.
        val wallpaper = if (android.service.wallpaper.WallpaperService::class.java.isAssignableFrom(componentClass)) {
            @Suppress("UNCHECKED_CAST")
            device.startWallpaper(componentClass as Class<out android.service.wallpaper.WallpaperService>)
        } else null
        @Suppress("UNCHECKED_CAST")
        var controller: org.robolectric.android.controller.ActivityController<out Activity>? =
            if (dream == null && wallpaper == null) Robolectric.buildActivity(componentClass as Class<out Activity>, intent).setup() else null
        val main = controller?.get() as? androidx.fragment.app.FragmentActivity
        // The main window, once it has preloaded (waited for once).
        val mainWindow by lazy { device.mainWindow(main!!) }
        // start.menu: the overflow menu item the user picks on the main screen once it is up; the screen it opens is shown.
        System.getProperty("start.menu")?.let { title ->
            device.openMenu(main!!, mainWindow)
            device.clickMenuItem(title)
            device.run(2)
            val next = shadowOf(main).nextStartedActivity
            println("menu: $title -> $next")
            @Suppress("UNCHECKED_CAST")
            if (next?.component != null) controller = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next).setup()
        }
        val seconds = (System.getProperty("start.seconds") ?: "5").toLong()
        // An uncaught exception of the program stops the run, as it stops the process on a device;
        // the screen as it was is still printed and drawn, then the exception ends the command.
        val crash = runCatching {
            // start.landscape: the landscape is selected for the shown place as the landscape organizer selects it.
            // A number is a landscape of the landscape server, by its short id.
            System.getProperty("start.landscape")?.let { id ->
                val landscapeId = if (id.all { it.isDigit() }) yo.lib.mp.model.landscape.LandscapeServer.resolvePhotoLandscapeId(id) else id
                mainWindow.selectLandscape(landscapeId, false)
            }
            // start.image: the organizer's gallery button is pressed and the gallery answers with that picture.
            System.getProperty("start.image")?.let { path ->
                device.pickPhoto(main!!, mainWindow as app.startup.AndroidWindow, File(path).readBytes())
            }
            // start.pick: landscapes chosen in turn in the organizer, the run going on start.seconds after each.
            System.getProperty("start.pick")?.split(',')?.forEach { id ->
                device.pickLandscape(main!!, mainWindow, id)
                println("pick: $id")
                device.run(seconds)
            }
            // start.input: typed into the open dialog's field, then its button pressed; with start.menu into the dialog
            // the menu opened, before the taps, else into the one they open.
            fun input() = System.getProperty("start.input")?.let { text ->
                val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
                (Device.findView(dialog.window!!.decorView) { it is android.widget.EditText } as android.widget.EditText).setText(text)
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            }
            val inputBeforeTaps = System.getProperty("start.menu") != null && System.getProperty("start.tap") != null
            if (inputBeforeTaps) input()?.also { device.run(seconds) }
            // start.tap: the main screen's controls tapped in turn.
            System.getProperty("start.tap")?.split(',')?.forEach { target ->
                val name = target.substringBefore('/')
                var control = Device.find(mainWindow.glView.stage2) { it.isVisible && (it.name == name || it.javaClass.simpleName == name) }
                    ?: error("no $name on the stage")
                target.substringAfter('/', "").takeIf { it.isNotEmpty() }?.let { control = (control as rs.lib.mp.pixi.DisplayObjectContainer).children[it.toInt()] }
                println("tap: $target (${control.javaClass.simpleName})")
                device.tap(main!!, control as app.hud.Control)
            }
            if (!inputBeforeTaps) input()
            device.run(seconds)
            // start.rotate: the device is turned to landscape once that time is up; the activity is made anew, as a rotation makes it, and runs as long again.
            if (System.getProperty("start.rotate") == "true") {
                RuntimeEnvironment.setQualifiers("+land")
                controller!!.recreate()
                println("rotate: ${controller!!.get()}")
                device.run(seconds)
            }
        }.exceptionOrNull()
        crash?.let { println("crashed: $it") }

        val activity = controller?.get()
        val root = dream?.window?.decorView ?: activity?.window?.decorView
        println("screen: ${(dream ?: activity ?: wallpaper)!!.javaClass.name}, finishing=${activity?.isFinishing}")
        root?.let { printView(it, "") }
        // The main window draws its screen on the render stage: its display tree, as far as it is built.
        val window = (activity as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.fragments
            ?.filterIsInstance<app.ui2.MainFragment>()?.firstOrNull()?.win
        val stage = window?.let { runCatching { it.glView.stage2 }.getOrNull() }
            ?: root?.let { (Device.findView(it) { v -> v is render.RenderSurfaceView } as? render.RenderSurfaceView)?.renderer?.stage }
            ?: (wallpaper as? yo.wallpaper.Wallpaper.WallpaperEngine)?.renderer?.stage
        if (stage != null) {
            println("stage:")
            printStage(stage, "  ", 0)
        }
        // A dialog still open over it (a guide's panel or prompt, a search or alerts dialog: a window of its own), and the last toast.
        org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("dialog:")
            printView(it.window!!.decorView, "  ")
        }
        org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        val started = activity?.let { shadowOf(it).nextStartedActivity }
        if (started != null) println("started activity: $started")

        val png = File(System.getProperty("start.png") ?: "target/start.png")
        png.parentFile?.mkdirs()
        val bitmap = Bitmap.createBitmap(maxOf(root?.width ?: 1, 1), maxOf(root?.height ?: 1, 1), Bitmap.Config.ARGB_8888)
        root?.draw(Canvas(bitmap))
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
        crash?.let { throw it }
    }

    private fun printStage(node: rs.lib.mp.pixi.DisplayObject, indent: String, depth: Int) {
        if (!node.isVisible || depth > 12) return
        val text = (node as? scene.actors.LabelText)?.text?.let { " \"$it\"" } ?: ""
        // An actor's skin, as its skeleton wears it ("season_russian/winter,russian").
        val skin = (node as? landscape.spine.SpineActor)?.spine?.skeleton?.getSkin()?.takeIf { it.isNotEmpty() }?.let { " skin=$it" } ?: ""
        println("$indent${node.javaClass.simpleName}${node.name?.let { " #$it" } ?: ""}$text$skin")
        if (node is rs.lib.mp.pixi.DisplayObjectContainer) {
            for (child in node.children.toList()) printStage(child, "$indent  ", depth + 1)
        }
    }

    private fun printView(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val error = (view as? TextView)?.error?.let { " error \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""} ${view.width}x${view.height}$text$error")
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
        }
    }
}
