package yo.wallpaper

import android.app.WallpaperColors
import android.opengl.GLSurfaceView
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.landscape2.LandscapeView2
import app.preload.MainMomentHolder
import app.talbera.GlThreadQueue
import app.talbera.TalbeRaService
import app.hud.DeviceType
import app.indicators.LandscapeScreen
import id.LandscapeContext
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.EggHuntOptions
import model.GlModel
import render.HeadlessGlSurfaceView
import rs.core.log
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.Stage
import source.LocationSource
import wallpaper.WallpaperLandscapeView
import wallpaper.WallpaperViewController
import weather2.WeatherStage

/**
 * The live wallpaper: the system's wallpaper service, whose engine shows the home's landscape and
 * weather on the wallpaper's surface. The engine builds its stage and scene when it is created,
 * preloads (WallpaperPreloadTask: host, surface, UI atlas, home location, landscape) and then
 * attaches the landscape to the scene; the home pages' scrolling pans it.
 */
class Wallpaper : TalbeRaService() {
    override fun onCreateEngine(): WallpaperService.Engine = WallpaperEngine()

    inner class WallpaperEngine : GlEngine() {
        val renderer = AndroidPixiRenderer("wallpaper")
        val glModel = GlModel(renderer)
        lateinit var glView: GLSurfaceView
        lateinit var glThread: GlThreadQueue
        val model = MainMomentHolder("wallpaper")
        lateinit var view: WallpaperView
        lateinit var controller: WallpaperViewController
        lateinit var landscapeContext: LandscapeContext

        var isDestroyed = false
            private set

        /** Where the home pages are scrolled, from 0 to 1. */
        var xOffset = 0.5f
            private set

        private var colors: WallpaperColors? = null
        private var preloader: WallpaperPreloadTask? = null
        private var landscapeController: WallpaperLandscapeView? = null

        fun getPreloader(): WallpaperPreloadTask = checkNotNull(preloader)

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            log("Wallpaper.onCreate(), isPreview=$isPreview")
            glView = HeadlessGlSurfaceView(this@Wallpaper, renderer)
            glThread = GlThreadQueue(glView).also { it.setRenderThread(Looper.getMainLooper().thread) }
            renderer.stage = WeatherStage(renderer)
            view = WallpaperView()
            controller = WallpaperViewController(this)
            landscapeContext = LandscapeContext(renderer, model.momentModel, sound.SoundManager())
            landscapeContext.eggHuntModel = EggHuntModel(EggHuntOptions.jsonString)
            registerLandscapes(landscapeContext)
            preloader = WallpaperPreloadTask(this).also { it.start() }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            renderer.start()
            getPreloader().onGLSurfaceCreated()
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            renderer.threadController.post {
                renderer.setViewSize(width, height)
                controller.setSize(width.toFloat(), height.toFloat())
                controller.refresh()
            }
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible) renderer.start() else renderer.stop()
            landscapeController?.let { if (visible) it.resume() else it.pause() }
        }

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xStep: Float, yStep: Float, xPixels: Int, yPixels: Int) {
            this.xOffset = xOffset
            landscapeController?.setOffset(xOffset)
        }

        fun setColors(colors: WallpaperColors) {
            this.colors = colors
        }

        override fun onComputeColors(): WallpaperColors? = colors

        override fun onDestroy() {
            isDestroyed = true
            preloader?.cancel()
            landscapeController?.stop()
            renderer.dispose()
            super.onDestroy()
        }

        /** The host has loaded; the engine needs nothing more from it than the preload does. */
        fun onHostReady() {
        }

        /** The GL side starts its preload once the host is ready; the stage is already up. */
        fun onGlAfterHostReady() {
        }

        fun onHomeLocationRequest() {
            log("Wallpaper, home location requested")
        }

        /** The landscape has loaded: it is attached to the scene and shown. */
        fun onPreloadFinish() {
            val landscape = checkNotNull(getPreloader().landscape)
            val nest = LandscapeView2(landscape.context)
            val landscapeController = WallpaperLandscapeView(this, nest, landscape.context)
            this.landscapeController = landscapeController
            // The scene's controls are styled by the landscape screen, once the UI atlas is the stage's.
            view.stage.touchSystem.rootScreen = LandscapeScreen(view.stage.touchSystem, DeviceType.PHONE)
            view.stage.addChild(controller)
            controller.attach(landscapeController)
            landscapeController.start(landscape)
            controller.refresh()
        }

        /** The engine's view: its stage on the renderer, and what it shows. */
        inner class WallpaperView {
            @get:JvmName("stageValue")
            val stage: WeatherStage
                get() = renderer.stage as WeatherStage

            fun getStage(): Stage = stage

            val androidView: AndroidPixiRenderer
                get() = renderer

            val content = Content()

            fun getController(): WallpaperViewController = controller
        }
    }

    /** What the wallpaper shows: the home, whose landscape choice its location source keeps. */
    class Content {
        val controller = ContentController()
    }

    class ContentController {
        val locationSource: LocationSource? = LocationSource("#home")
    }

    companion object {
        /** The built-in landscapes the wallpaper can build, as the app's window registers them. */
        fun registerLandscapes(context: LandscapeContext) {
            context.landscapeRegistry.registerBuilder("com.yowindow.village") { village.VillageLandscape() }
            context.landscapeRegistry.registerBuilder("com.yowindow.valley") { landscape.effects.ValleyLandscape() }
            context.landscapeRegistry.registerBuilder("com.yowindow.town") { town.TownLandscape() }
            context.landscapeRegistry.registerBuilder("com.yowindow.airport") { runaway.AirportLandscape() }
            context.landscapeRegistry.registerBuilder("com.yowindow.seaside") { app.landscape.Landscape() }
            context.landscapeRegistry.registerBuilder("com.yowindow.oriental") { oriental.OrientalLandscape() }
            context.photoLandscapeFactory = { url -> photo.FolderPhotoLandscape(url) }
        }
    }
}
