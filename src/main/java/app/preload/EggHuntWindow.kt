/*
 * Controls a landscape shown in a window host. The constructor sets the context's host name, clip
 * fit mode, renderer and parallax, and the landscape view is taken from the screen's overlay.
 * Between start and stop, the controller listens to the egg hunt model and, on each change, saves
 * the model as JSON into the egg hunt options.
 */
package app.preload

import app.landscape2.Landscape
import app.landscape2.LandscapeController
import app.landscape2.LandscapeView2
import app.screen.BaseScreen
import id.LandscapeContext
import overlay.LandscapeOverlay
import device.Device
import rs.core.json.JsonHelper
import rs.core.event.EventListener
import yo.core.options.CoreOptions
import yo.lib.mp.model.options.EggHuntOptions
import app.thread.Clock
import debug.DebugFlags
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.LinkedHashMap

class EggHuntWindow (private val view: BaseScreen, host: LandscapeView2, landscapeContext: LandscapeContext) : LandscapeController(host, landscapeContext) {
    private var onChangeHandler: (String, Boolean) -> Unit = { name, enabled -> handleChange(name, enabled) }

    init {
        val c = this.context
        c.hostName = "Window"
        c.fitMode = "clip"
        c.renderer = view.renderer()

        this.context.setParallaxEnabled(!Device.isLimited)
    }

    private fun handleChange(name: String, enabled: Boolean) {
    }

    fun setOnChangeHandler(handler: (String, Boolean) -> Unit) {
        onChangeHandler = handler
    }

    override fun start(landscape: app.landscape2.Landscape) {
        super.start(landscape)
        nest.name = "Window.host"
        // Added after super.start. stop removes it before super.stop, and only if it is still
        // registered.
        context.eggHuntModel.onChange.add(eggHuntListener)
    }

    override fun stop() {
        val model = context.eggHuntModel
        if (model.onChange.has(eggHuntListener)) {
            model.onChange.remove(eggHuntListener)
        }
        super.stop()
    }

    override fun prepareParallax() {
        val parallax = CoreOptions.parallax.isEnabled && !DebugFlags.disableFeatures
        // Limited devices keep parallax off as set in init. Other devices set it on the nest's
        // thread from the option and the debug flag.
        if (!Device.isLimited) {
            nest.threadController.post { nest.context.setParallaxEnabled(parallax) }
        }
    }

    override val landscapeView: LandscapeOverlay
        get() = view.content.landscapeOverlay

    private val eggHuntListener = EggHuntOptionsSaver(host)

    class EggHuntOptionsSaver(private val host: LandscapeView2) : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val model = host.context.eggHuntModel
            val o = LinkedHashMap<String, JsonElement>()
            model.writeJson(o)
            // The model is serialized at once, on the event's thread, through an ordered map. Only
            // the store into EggHuntOptions is posted to the main thread.
            val s = JsonHelper.toJsonString(JsonObject(o));


            Clock.mainThread.post { saveOptions(s) }
        }

        private fun saveOptions(s: String) {
            EggHuntOptions.jsonString = s
        }
    }
}
