package start

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import java.time.Duration

/**
 * The device and the servers the program runs against under Robolectric, for README's start
 * command and the start jobs' tests: the engine's stand-in in place of librslibMp (it can't be
 * loaded on a JVM host), WorkManager started as the manifest's androidx.startup provider starts
 * it, the server stand-ins of stubs/ named in options.json (debug "yoserverName") before the host
 * loads it, a network with internet access, and a position reported every second at [location]; its
 * geocoder is [DeviceGeocoder].
 */
class Device(private val context: Application, private val location: Pair<Double, Double>?) {
    /** The payment server stand-in, named in the payment sheet's settings; it holds invoice inv-1 from the start. */
    val payment = server.payment.PaymentServer()
    private val paymentUrl = payment.start()

    /** The comment server stand-in. */
    val comments = server.comments.CommentsServer()

    init {
        j5.Physics.engine = nativeengine.JvmNativeEngine
        androidx.startup.AppInitializer.getInstance(context).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
        val options = File(rs.core.file.AuthState.getRootPath(), "options.json")
        if (!options.exists()) {
            options.parentFile?.mkdirs()
            options.writeText("""{"debug":{"yoserverName":"${server.location.LocationServer.start()}","mapServerUrl":"${server.radar.RadarServer.start()}"}}""")
        }
        // The comment server stand-in: the program names it http://commento.<domain>/, so it takes the requests as the HTTP proxy.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", comments.start().toString())
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        if (location != null) {
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        reportPosition()
        context.getSharedPreferences("paysheet", 0).edit().putString("baseUrl", paymentUrl).commit()
        createInvoice("""{"productId":"premium_year","amount":49900,"loyalty":{"visible":true}}""")
    }

    /** Creates an invoice on the payment server, as the store does before it opens the sheet; answers its id. */
    fun createInvoice(json: String): String {
        val connection = java.net.URL(paymentUrl + "invoices").openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(json.toByteArray()) }
        return org.json.JSONObject(connection.inputStream.readBytes().decodeToString()).getJSONObject("body").getJSONObject("invoice").getString("id")
    }

    private fun reportPosition() {
        val (lat, lon) = location ?: return
        val system = context.getSystemService(LocationManager::class.java)
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            shadowOf(system).setProviderEnabled(provider, true)
            shadowOf(system).simulateLocation(Location(provider).apply {
                latitude = lat
                longitude = lon
                accuracy = 25f
                time = System.currentTimeMillis()
            })
        }
    }

    /**
     * Runs the main looper for [seconds] in real time: the servers and background threads answer as
     * on a device. [until] is checked after every task, and the run stops as soon as it holds.
     */
    fun run(seconds: Long, until: () -> Boolean = { false }) {
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until seconds * 10) {
            if (until()) return
            if (i % 10 == 5L) reportPosition()
            Thread.sleep(100)
            val end = SystemClock.uptimeMillis() + 100
            while (true) {
                val next = looper.nextScheduledTaskTime.toMillis()
                if (next == 0L || next > end) break
                looper.runOneTask()
                if (until()) return
            }
            looper.idleFor(Duration.ofMillis(maxOf(0L, end - SystemClock.uptimeMillis())))
        }
    }

    /**
     * Options as after earlier starts, written before the program reads them: the time-swipe tutorial
     * is done and its reminder not due (it comes at counts 0, 1, 2, 4, 8, ...; the next start counts
     * 5, the one after 6); [edit] adds to them.
     */
    fun afterTimeSwipeTutorial(edit: (org.json.JSONObject) -> Unit = {}) {
        val options = File(rs.core.file.AuthState.getRootPath(), "options.json")
        val json = org.json.JSONObject(options.readText())
        json.put("guide", org.json.JSONObject().put("timeSwipeTutorialComplete", true).put("timeSwipeReminderCount", 5))
        edit(json)
        options.writeText(json.toString())
    }

    /** Runs until the main window has preloaded its home and landscape and shows its screen; returns the window. */
    fun mainWindow(activity: androidx.fragment.app.FragmentActivity, seconds: Long = 30): app.preload.AppWindow {
        var preloaded = false
        run(seconds) {
            val fragment = activity.supportFragmentManager.fragments.filterIsInstance<app.ui2.MainFragment>().firstOrNull()
            if (fragment != null && !preloaded) runCatching { preloaded = fragment.win.isPreloaded; fragment.win.preloadFinishedEvent.add { preloaded = true } }
            preloaded
        }
        check(preloaded) { "the main window did not preload" }
        run(2)
        return activity.supportFragmentManager.fragments.filterIsInstance<app.ui2.MainFragment>().first().win
    }

    /**
     * Starts a screensaver as the system's dream manager does: the service is created, given its
     * window (the hidden onWindowCreated), the window is attached to the display, and dreaming starts
     * once it is (what the hidden attach sets up).
     */
    fun startDream(service: Class<out android.service.dreams.DreamService>): android.service.dreams.DreamService {
        val dream = org.robolectric.Robolectric.buildService(service).create().get()
        val window = com.android.internal.policy.PhoneWindow(dream)
        val afterAttach = android.service.dreams.DreamService::class.java.getDeclaredField("mDispatchAfterOnAttachedToWindow")
        afterAttach.isAccessible = true
        afterAttach.set(dream, Runnable { dream.onDreamingStarted() })
        val created = android.service.dreams.DreamService::class.java.getDeclaredMethod("onWindowCreated", android.view.Window::class.java)
        created.isAccessible = true
        created.invoke(dream, window)
        context.getSystemService(android.view.WindowManager::class.java).addView(window.decorView, window.attributes)
        return dream
    }

    /**
     * Starts a live wallpaper as the system's wallpaper manager does: the service is created, its
     * engine made and bound to an engine wrapper as the system's (the hidden attach, which needs a
     * window session, is left out), given a surface of the display's size and shown.
     */
    fun startWallpaper(service: Class<out android.service.wallpaper.WallpaperService>): android.service.wallpaper.WallpaperService.Engine {
        val wallpaper = org.robolectric.Robolectric.buildService(service).create().get()
        val metrics = context.resources.displayMetrics
        // The engine wrapper is made bare, not a preview: its constructor asks for the WallpaperManager,
        // whose Robolectric shadow does not load on SDK 35.
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val wrapper = unsafe.allocateInstance(Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper"))
        val engine = wallpaper.onCreateEngine()
        android.service.wallpaper.WallpaperService.Engine::class.java.getDeclaredField("mIWallpaperEngine")
            .apply { isAccessible = true }.set(engine, wrapper)
        val holder = engine.surfaceHolder
        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, android.graphics.PixelFormat.RGBX_8888, metrics.widthPixels, metrics.heightPixels)
        engine.onVisibilityChanged(true)
        return engine
    }

    /** The landscape organizer's gallery button: the window asks the system's gallery for a photo, which answers with [bytes]. */
    fun pickPhoto(activity: android.app.Activity, win: app.startup.AndroidWindow, bytes: ByteArray) {
        win.openImagePicker(app.preload.WindowController.ImageSource.GALLERY)
        run(5) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        check(request.action == android.content.Intent.ACTION_GET_CONTENT) { "the gallery was not asked: $request" }
        val uri = android.net.Uri.parse("content://media/external/images/media/1")
        shadowOf(activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
    }

    /** Touches the render surface as a finger does: down at [from], moved to [to], up there. */
    fun touch(activity: android.app.Activity, from: geometry.Point2, to: geometry.Point2 = from) {
        val surface = findView(activity.window.decorView) { it is render.RenderSurfaceView }!!
        val t = SystemClock.uptimeMillis()
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from.x, from.y, 0))
        run(1)
        if (to != from) {
            surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, to.x, to.y, 0))
            run(1)
        }
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, to.x, to.y, 0))
        run(2)
    }

    /** Taps the middle of a control on the stage. */
    fun tap(activity: android.app.Activity, target: app.hud.Control) =
        touch(activity, target.localToGlobal(geometry.Point2(target.width / 2, target.height / 2)))

    /** Opens the overflow menu from the main screen's header menu button; returns its item titles. */
    fun openMenu(activity: android.app.Activity, win: app.preload.AppWindow): List<String> {
        val header = find(win.glView.stage2) { it is app.header.ScreenHeader } as app.header.ScreenHeader
        tap(activity, header.secondaryButton)
        val list = menuList()
        return (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as android.widget.TextView).text.toString() }
    }

    /**
     * Chooses the landscape [id] in the organizer, opened from the overflow menu's Landscapes, and hands the
     * organizer's result back to the main window as the system does.
     */
    fun pickLandscape(activity: android.app.Activity, win: app.preload.AppWindow, id: String) {
        openMenu(activity, win)
        clickMenuItem("Landscapes")
        val request = shadowOf(activity).nextStartedActivityForResult
        val organizer = org.robolectric.Robolectric.buildActivity(yo.host.ui.landscape.LandscapeOrganizerActivity::class.java, request.intent).setup().get()
        val item = { findView(organizer.window.decorView) { it.contentDescription == id } }
        run(30) { item() != null }
        item()!!.performClick()
        shadowOf(activity).receiveResult(request.intent, shadowOf(organizer).resultCode, shadowOf(organizer).resultIntent)
    }

    /** Clicks the open overflow menu's item of that title. */
    fun clickMenuItem(title: String) {
        val list = menuList()
        val i = (0 until list.adapter.count).first { (list.adapter.getView(it, null, list) as android.widget.TextView).text == title }
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
    }

    private fun menuList(): android.widget.ListView {
        val popup = shadowOf(context).latestPopupWindow
        check(popup.isShowing) { "the menu is not showing" }
        return findView(popup.contentView) { it is android.widget.ListView } as android.widget.ListView
    }

    companion object {
        /** The first display object under [root] (itself included) that [match] accepts. */
        fun find(root: rs.lib.mp.pixi.DisplayObject, match: (rs.lib.mp.pixi.DisplayObject) -> Boolean): rs.lib.mp.pixi.DisplayObject? {
            if (match(root)) return root
            if (root is rs.lib.mp.pixi.DisplayObjectContainer) for (c in root.children.toList()) find(c, match)?.let { return it }
            return null
        }

        /** The first view under [root] (itself included) that [match] accepts. */
        fun findView(root: android.view.View, match: (android.view.View) -> Boolean): android.view.View? {
            if (match(root)) return root
            if (root is android.view.ViewGroup) for (i in 0 until root.childCount) findView(root.getChildAt(i), match)?.let { return it }
            return null
        }
    }
}

/**
 * The device's geocoder (android.location.Geocoder), in place of Robolectric's, which answers every
 * name with one list set beforehand: a name finds the location server stand-in's places of that
 * name (in any case) at their coordinates; another name finds nothing. The start names it in its
 * @Config(shadows).
 */
@org.robolectric.annotation.Implements(android.location.Geocoder::class)
class DeviceGeocoder {
    @org.robolectric.annotation.Implementation(minSdk = 33)
    fun getFromLocationName(locationName: String, maxResults: Int, listener: android.location.Geocoder.GeocodeListener) {
        val places = server.location.LocationServer.places.filter {
            it["name"]?.jsonPrimitive?.content.equals(locationName.trim(), ignoreCase = true)
        }
        listener.onGeocode(places.take(maxResults).map { place ->
            android.location.Address(java.util.Locale.US).apply {
                featureName = place.getValue("name").jsonPrimitive.content
                countryCode = place["country"]?.jsonPrimitive?.content?.uppercase()
                latitude = place.getValue("lat").jsonPrimitive.double
                longitude = place.getValue("lon").jsonPrimitive.double
            }
        })
    }
}
