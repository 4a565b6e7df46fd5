/*
 * Drives a decorative string of lights on an arena actor's skeleton, with one GarlandSlot per slot
 * name, each tinted by a blinking wave. Visibility is worked out in updateState, which needs a
 * DecorVisibilityController set through setLandscapeContext. The lights turn on only when a season
 * is active (or holidays are forced) and that controller shows garlands. Enabling attaches and
 * recolors every slot. While the lights are enabled and resumed in an animated style, a renderer
 * tick listener advances elapsedTime and recolors slots on each tick, and dispose unhooks the
 * controller, tick and context listeners.
 */
package app.garland

import app.arena.ArenaActor
import color.ColorTransformUtils
import app.releases.DecorVisibilityController
import id.LandscapeContext
import scene.UpdateDelta
import time.Ticker
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.severe
import time.Clock
import debug.DebugFlags
import kotlin.random.Random

class Garland(
    val actor: ArenaActor,
    private val slotNames: Array<String>,
    private val attachmentName: String
) {
    companion object {
        /**
         * Colors are 0xRRGGBB values; pickRandomColor picks one with equal odds for the random
         * styles.
         */
        private val COLORS = intArrayOf(0xffffff, 0xfff600, 0x0091ff, 0x42ff61, 0xffa422, 0xff3434)
    }

    /**
     * Wave length in elapsedTime units: a slot goes bright, dark and bright again once per period.
     */
    var period = 3500f
    var intensity = 1f
    var step = 1f
    /**
     * Levels below threshold give zero brightness; above it, brightness rises linearly to
     * intensity at level 1.
     */
    var threshold = .5f
    var brightness = 0.6f

    // Styles 1 and 3 use random colors, 2 and 4 white; styles 1 and 4 animate over time.
    private var style = 1

    val renderer: Ticker
        get() = actor.getLandscape().getRenderer().clock
    private val landscapeContext: LandscapeContext
        get() = actor.context

    private var landscapeController: DecorVisibilityController? = null
    var elapsedTime: Long = 0
        private set

    private var baseTime: Long = 0
    private var enabled = false
    private var playing = false
    private var resumed = false

    var colorTransform = ColorTransformUtils.create()

    /**
     * Created on first access from setEnabled or refreshSlots; each slot gets its color then and
     * runs its first updateColor.
     */
    private val slots = lazy { createSlots() }

    private val contextListener = EventListener<Any?> {
        updateState()
    }

    private val timeListener = EventListener<Any?> {
        // Styles 2 and 3 keep the full-level tint set when enabled, so ticks do nothing for them.
        if (style == 3 || style == 2) return@EventListener
        updateElapsed()
        refreshSlots()
    }

    private fun getSlots(): List<GarlandSlot> {
        return slots.value
    }

    private fun createSlot(slotName: String): GarlandSlot {
        val colorIndex = pickRandomColor()
        return GarlandSlot(this, slotName, attachmentName, colorIndex)
    }

    private fun createSlots(): List<GarlandSlot> {
        val list = ArrayList<GarlandSlot>()
        for (slotName in slotNames) {
            list.add(createSlot(slotName))
        }
        return list
    }

    fun dispose() {
        // The controller listener goes first, through setLandscapeContext(null), and then the tick
        // and context listeners are removed.
        setLandscapeContext(null)
        renderer.onTick.remove(timeListener)
        landscapeContext.onChange.remove(::onContextChange)
    }

    private fun onContextChange(e: Any?) {
        // Throws ClassCastException unless the event is a DeltaEvent carrying an UpdateDelta; only
        // full updates or time changes recompute state.
        val delta = (e as DeltaEvent).delta as UpdateDelta
        if (!delta.all && !delta.timeChanged) return
        updateState()
    }

    /**
     * An existing controller is unhooked first; null (as dispose passes) then returns, so the
     * state is not updated without a controller.
     */
    fun setLandscapeContext(value: DecorVisibilityController?) {
        if (landscapeController == value) return
        landscapeController?.let {
            it.garlandsChanged.remove(contextListener)
            if (value == null) return
        }
        landscapeController = value
        if (value != null) {
            value.garlandsChanged.add(contextListener)
        }
        // Reached only with a non-null value, since both null cases return above, so updateState's
        // controller check holds here.
        updateState()
        landscapeContext.onChange.add(::onContextChange)
    }

    /**
     * Returns a random color from COLORS for styles 1 and 3, white for the other styles.
     */
    private fun pickRandomColor(): Int {
        var size = COLORS.size
        // nextFloat is in [0, 1), so colorIndex is 0..5; for example, 0.7 gives floor(4.2) = 4,
        // which is 0xffa422.
        var colorIndex = kotlin.math.floor(size * Random.nextFloat()).toInt()
        when (style) {
            1, 3 -> {
                return COLORS[colorIndex]
            }
            4, 2 -> {
                return 0xffffff
            }

            else -> {
                // An unknown style is logged as severe and falls through to white.
                severe("unexpected style value, style=${style}")
            }
        }
        return 0xffffff
    }


    private fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        notifySlotsEnabled()
    }

    private fun refreshSlots() {
        if (style == 3 || style == 2) {
            // An elapsed time of 0 makes each slot use full level, so static styles show steady
            // lights.
            elapsedTime = 0
        }
        for(slot in getSlots()) {
            slot.updateColor()
        }
    }

    private fun notifySlotsEnabled() {
        for(slot in getSlots()) {
            slot.setEnabled(enabled)
        }
    }

    private fun updateElapsed() {
        // Clock time is divided by DebugFlags.timeSpeed before baseTime is subtracted, so a larger
        // timeSpeed makes elapsedTime grow more slowly.
        elapsedTime = (Clock.now() / DebugFlags.timeSpeed - baseTime).toLong()
    }

    private fun updatePlaying() {
        val value = enabled && resumed && (style == 1 || style == 4)
        // The playing flag makes the tick listener get added or removed only once per transition.
        if (playing == value) return
        playing = value
        if (value) {
            renderer.onTick.add(timeListener)
        } else {
            renderer.onTick.remove(timeListener)
        }
    }

    fun setResumed(value: Boolean) {
        if (resumed == value) return
        resumed = value
        updatePlaying()
    }

    private fun updateState() {
        // Throws if no controller has been set, so setLandscapeContext must come before any
        // controller or context event.
        val controller = landscapeController ?: throw IllegalStateException("Required value was null.")
        val value = (landscapeContext.getSeasonalEvents().isSeasonActive || DebugFlags.forceHolidays) && controller.isGarlandsVisible
        if (enabled == value) return
        setEnabled(value)
        if (value) {
            // On enabling, elapsed time and colors are refreshed before the tick listener may
            // start, so slots show a current tint at once.
            updateElapsed()
            refreshSlots()
        }
        updatePlaying()
    }

}
