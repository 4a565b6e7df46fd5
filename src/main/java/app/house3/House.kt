/*
 * Runs a landscape house whose rooms get light schedules and whose body, neon, awning, night
 * illumination and snow layers are tinted from the landscape context. Rooms register themselves
 * through addRoom when constructed, often via roomFactory, and all later work loops over that
 * list. Attaching binds the container's named children, activates rooms and tints once. Each
 * update then either does a full refresh or reschedules rooms on time changes and retints on light
 * changes. Subclasses hook in through onLateInit, randomizeRoomPosition and applyNightColors.
 */
package app.house3

import app.ids.Random
import app.landscape2.LandscapePart
import color.ColorTransformUtils
import graphics.MarkerOptions
import util.Bounds
import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import id.LandscapeContext
import scene.UpdateDelta
import time.Clock

open class House(path: String, distance: Float, eventName: String? = null) : LandscapePart(path, eventName) {
    companion object {
        /**
         * Hour ranges for randomizeRoomPosition: narrowRange supplies wake times and wideRange
         * supplies sleep times, which % 24 wraps past midnight.
         */
        val wideRange = Bounds(20f, 25f)
        val narrowRange = Bounds(6f, 10f)
    }

    private var snow: DisplayObject? = null
    var rooms_light: DisplayObjectContainer? = null
        private set
    private var marker: MarkerOptions? = null
    /**
     * Time of the last room reschedule; onAttach and full updates reset it to 0 so the next check
     * compares against zero.
     */
    private var lastTick = 0L

    /**
     * Filled only by addRoom, which every Room constructor calls with its house.
     */
    val rooms = ArrayList<Room>()
    val roomFactory = RoomFactory(this)

    private var brightness = 1f
    protected val bodyColorTransform = ColorTransformUtils.create()
    protected val lightColorTransform = ColorTransformUtils.create()

    val clock get() = context.moment

    init {
        this.distance = distance
    }

    protected open fun randomizeRoomPosition(room: Room) {
        val roomView = room.view
        // The % 24 leaves a 6..10 wake draw unchanged, while a sleep draw of 24.5 from wideRange
        // wraps to 0.5.
        val id = narrowRange.random()
        roomView.apply {
            wakeTime = id % 24
            sleepTime = wideRange.random() % 24
            wasDark = RandomSource.nextFloat() < .05f
        }
    }

    private fun applyBrightness(room: Room) {
        // With nextFloat in [0, 1) the intensity falls in (0.4, 0.7]; for example, a draw of 0.5
        // gives 0.55.
        room.view.intensity = (0.7f - RandomSource.nextFloat() * 0.3).toFloat()
    }

    protected open fun onLateInit() {
    }

    private fun setupLitRoom(room: Room) {
        applyBrightness(room)
        randomizeRoomPosition(room)
    }

    private fun applyRoomPosition(room: Room) {
        val roomView = room.view
        applyBrightness(room)
        // Type 2 rooms use their stored posX and posY as wake and sleep times; both stay NaN until
        // someone sets them.
        roomView.wakeTime = room.posX
        roomView.sleepTime = room.posY
    }

    private fun prepareRooms() {
        onLateInit()
    }

    private fun disposeRooms() {
        rooms.forEach { it.dispose() }
    }

    protected fun detachRooms() {
        rooms_light = null
        rooms.forEach { it.deactivate() }
    }

    private fun updateRooms() {
        val time = context.moment.currentTime()
        // Skips when Clock.compare finds no difference from the last processed time, so type 1
        // rooms are not re-randomized twice for one moment.
        if (Clock.compare(lastTick, time, true) == 0L) return
        lastTick = time
        marker = context.moment.marker
        rooms.forEach {
            // type 2 keeps the room's own schedule, type 1 gets a random one
            when (it.type) {
                2 -> applyRoomPosition(it)
                1 -> setupLitRoom(it)
                else -> {
                    rs.core.severe("Unexpected room type: ${it.type}")
                }
            }
        }
    }

    private fun refresh2() {
        // Rooms are rescheduled before lighting, so a full refresh tints them after their
        // schedules change.
        updateRooms()
        updateLighting()
    }

    protected open fun applyNightColors(body: FloatArray?, light: FloatArray?, isNight: Boolean) {}

    private fun updateLighting() {
        // Both arrays are rebuilt from the context first, because every layer below reads them.
        context.updateColorTransform(bodyColorTransform, distance)
        context.updateColorTransform(lightColorTransform, distance, "light")
        val isNight = context.appearance.isDark()
        getContainer().getChildByNameOrNull("awning")?.let {
            (it as DisplayObjectContainer).isInteractive = false
            it.setColorTransform(bodyColorTransform)
        }
        getContainer().getChildByNameOrNull("neon")?.let {
            applyNeonColors(it, bodyColorTransform, lightColorTransform, isNight)
        }
        getContainer().getChildByNameOrNull("nightIllumination")?.let {
            // Night illumination is hidden by day and tinted with the light colors only while
            // shown.
            it.isVisible = isNight
            if (isNight) {
                it.setColorTransform(lightColorTransform)
            }
        }
        applyColorTransforms(bodyColorTransform, lightColorTransform)
        snow?.let {
            // Snow shows only in the "winter" season but is tinted with its own "snow" variant
            // either way.
            it.isVisible = context.seasonId == "winter"
            val t = it.requestColorTransform()
            context.updateColorTransform(t, distance, "snow")
            it.applyColorTransform()
        }
        // Called last, so subclasses see the final arrays after every layer has been tinted.
        applyNightColors(bodyColorTransform, lightColorTransform, isNight)
    }

    fun applyColorTransforms(ct: FloatArray, airCt: FloatArray) {
        // Without a "body" child this returns before the rooms, and their children keep whatever
        // arrays they had before.
        val bodyChild = getContainer().getChildByNameOrNull("body") ?: return
        bodyChild.setColorTransform(ct)
        rooms.forEach {
            it.applyColorTransforms(ct, airCt)
        }
    }

    protected fun applyNeonColors(neon: DisplayObject, body: FloatArray?, light: FloatArray?, isNight: Boolean) {
        // A neon container with children switches between its "day" and "night" children; any
        // other neon object gets one array copied into its own transform.
        if (neon is DisplayObjectContainer && neon.children.size != 0) {
            val day = neon.getChildByName("day")
            day.isVisible = !isNight
            if (day.isVisible) {
                day.setColorTransform(body)
            }
            val night = neon.getChildByName("night")
            night.isVisible = isNight
            if (night.isVisible) {
                night.setColorTransform(light)
            }
            return
        }
        val t = neon.requestColorTransform()
        // Picks the light array at night and the body array by day; checkNotNull throws if the
        // chosen one is null.
        val cf = checkNotNull(if (isNight) light else body)
        ColorTransformUtils.copy(cf, t)
        neon.applyColorTransform()
    }

    protected fun setSnow(value: DisplayObject?) {
        if (this.snow == value) return
        this.snow = value
    }

    protected fun attachContainer(container: DisplayObjectContainer) {
        rooms_light = container.getChildByNameOrNull("rooms_light") as DisplayObjectContainer?
        setSnow(container.getChildByNameOrNull("snow"))
        // Rooms are activated before the first tint, so their children are loaded when the color
        // arrays arrive.
        rooms.forEach { it.activate() }
        updateLighting()
    }

    override fun onAttach() {
        attachContainer(getContainer())
        // Reset after attaching, so the next update reschedules the rooms.
        lastTick = 0L
    }

    override fun onDetach() {
        detachRooms()
    }

    override fun onDispose() {
        disposeRooms()
    }

    override fun onInit() {
        prepareRooms()
    }

    override fun onUpdate(delta: UpdateDelta) {
        with(delta) {
            // A full update resets the time check and runs both room scheduling and lighting,
            // ignoring the finer flags.
            if (all) {
                lastTick = 0L
                refresh2()
                return
            }
            if (timeChanged) updateRooms()
            if (light) updateLighting()
        }
    }

    override fun propagateVisible(value: Boolean) {
        super.propagateVisible(value)
        rooms.forEach { it.visible = value }
    }

    override fun isPlaying(): Boolean = super.isPlaying()

    fun addRoom(room: Room) {
        // A new room starts visible only if the house is playing; propagateVisible keeps it in
        // step afterwards.
        room.visible = isPlaying()
        rooms.add(room)
    }

}
