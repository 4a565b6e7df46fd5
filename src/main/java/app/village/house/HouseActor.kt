/*
 * Draws a four-room house whose window lights, lamp garland and TV follow daylight, season and
 * culture. onLoaded applies the season skin and gives each room a random light schedule. It then
 * activates the rooms, subscribes to clock and culture changes, may switch the TV on, and finally
 * pushes the light colour. Clock changes re-randomise the rooms only when the time really moved,
 * and they rebuild the skin only when the season id changed. A single colour-transform array is
 * refilled in updateColorTransform2 and shared with the lamps, every room slot and the TV slot.
 * Taps and hit tests walk the rooms in order and stop at the first slot that answers.
 */
package app.village.house

import app.arena.ArenaActor
import app.arena.BaseArena
import app.garland.Garland
import app.house3.House
import app.ids.Random
import app.ids.RandomPicker
import color.ColorTransformUtils
import geometry.Point2
import id.CultureController
import id.LandscapeContext
import rs.core.severe
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.spine.CppSpineCompositeSkin
import time.units.AnimationNames
import time.units.DelegateFactory
import time.Clock

class HouseActor(arena: BaseArena) : ArenaActor(arena) {
    /**
     * Clock time of the last room re-randomisation; Clock.diff against it keeps updateRooms from
     * redrawing schedules when the moment has not moved.
     */
    private var lastTime = 0L
    /**
     * Season id whose skin is on the skeleton; null forces the next updateSeason to rebuild it.
     */
    private var lastSeasonId: String? = null

    private val rooms = ArrayList<Room>()
    /**
     * One array reused on every colour update; getColorTransform3 and the lamp controller get this
     * same instance, not a copy.
     */
    private val lightTransform = ColorTransformUtils.create()
    /**
     * A non-null show puts its name on the "tv" slot and "light_g" on "light", and forces room
     * index 1 (lightRoom) lit; null clears both and hands that room back to daylight.
     */
    private var tvShowName by DelegateFactory.observable("" as String?) { showName: String? ->
        spine.setAttachment("tv", showName ?: "")
        spine.setAttachment("light", if (showName != null) "light_g" else "")
        if (showName != null) {
            applySlotState(1, "light", true)
        } else {
            resetSlot(1)
        }
    }
    private val lampController = Garland(this, lampSlotNames, "lamp")
    /**
     * Index 1 in rooms, the room the TV keeps lit; it also holds the back-door symbol.
     */
    val lightRoom: Room

    init {
        name = "house"
        poseAnimation = "animation"
        prefix = "house"
        label = "house"
        slotNames = arrayOf("house.skel")
        isInteractive = true
        scale = 0.78124994f
        isZOrderUpdateEnabled = true

        // Rooms are added in window order, so rooms[i] owns windowSlotNames[i] and
        // windowLightSlotNames[i], and the TV code relies on lightRoom landing at index 1.
        val room1 = Room.create(this)
        room1.transitions.setChance(0.6f, 1500000L)
        room1.addChild(WindowLightSlot(slotName = windowSlotNames[0], lightName = windowLightSlotNames[0]))
        rooms += room1

        lightRoom = Room.create(this)
        lightRoom.addChild(WindowLightSlot(slotName = windowSlotNames[1], lightName = windowLightSlotNames[1]))
        lightRoom.addChild(DoorBackSymbol())
        rooms += lightRoom

        val room3 = Room.create(this)
        room3.addChild(WindowLightSlot(slotName = windowSlotNames[2], lightName = windowLightSlotNames[2]))
        rooms += room3

        val room4 = Room.create(this)
        room4.addChild(WindowLightSlot(slotName = windowSlotNames[3], lightName = windowLightSlotNames[3]))
        rooms += room4
        lampController.setLandscapeContext(context.getDecorVisibility())
    }

    /** Lights room [index] as [on] whatever the daylight; [slot] names the light that asks it. */
    private fun applySlotState(index: Int, slot: String, on: Boolean) {
        val light = rooms[index].transitions
        light.manualMode = true
        light.manualValue = on
        // Pushes the manual value at once instead of waiting for the next clock change.
        light.update()
    }

    /** Gives room [index]'s light back to the daylight. */
    private fun resetSlot(index: Int) {
        val light = rooms[index].transitions
        light.manualMode = false
        light.update()
    }

    /**
     * Gives the live shared array, whose values change on every updateColorTransform2.
     */
    fun getColorTransform3(): FloatArray {
        return lightTransform
    }

    /**
     * Example: a western culture and season "winter" give "season_western/winter" for the house
     * and "season/winter" for a Kennel. The composite is named "season_western/winter,western". If
     * either skin is missing from the skeleton, error() throws.
     */
    fun buildSeasonSkin(actor: ArenaActor, seasonId: String): CppSpineCompositeSkin {
        val culture = if (context.culture.isWestern) "western" else "russian"
        val seasonSkinName = if (actor is Kennel) {
            "season/$seasonId"
        } else {
            "season_${culture}/${seasonId}"
        }
        val skeleton = actor.spine.skeleton
        val skin = rs.lib.mp.spine.CppSpineCompositeSkin(seasonSkinName + "," + culture)
        skin.addSkin(skeleton.findSkin(seasonSkinName) ?: error("Required value was null."))
        skin.addSkin(skeleton.findSkin(culture) ?: error("Required value was null."))
        return skin
    }

    private fun applyRandomBrightness(room: Room) {
        val random = kotlin.random.Random
        // nextFloat is in [0, 1), so the threshold falls in (0.4, 0.7]; a draw of 0.5 gives 0.55.
        room.transitions.daylightThreshold = (
            (
                (0.7f - (random.nextFloat() * 0.3)).toFloat()
                )
        )
    }

    private fun updateRoomSun(room: Room) {
        val random = kotlin.random.Random
        // The House ranges' values are wrapped by % 24f, so a draw of 26 gives hour 2; wasDark
        // starts true on about 5% of calls.
        room.transitions.wakeTime = House.narrowRange.random() % 24f
        room.transitions.sleepTime = House.wideRange.random() % 24f
        room.transitions.wasDark = random.nextFloat() < 0.05f
    }

    private fun updateRoom(room: Room) {
        applyRandomBrightness(room)
        updateRoomSun(room)
    }

    private fun updateRooms() {
        val kind: Int = 1
        val utcTime = context.moment.currentTime()
        // Only kind-1 rooms get new schedules; any other kind is logged as severe and keeps its
        // old one.
        if (Clock.diff(lastTime, utcTime) != 0L) {
            lastTime = utcTime
            for (item in rooms) {
                if (item.kind == kind) {
                    updateRoom(item)
                } else {
                    severe("Unexpected room type: ${item.kind}")
                }
            }
        }
    }

    private fun updateSeason() {
        // checkNotNull throws when the context has no season yet.
        val seasonId = checkNotNull(context.seasonId)
        if (lastSeasonId == seasonId) {
            return
        }
        lastSeasonId = seasonId
        setCompositeSkin(buildSeasonSkin(this, seasonId))
        // Room children are refreshed after the skin swap so their window attachments are set
        // again on the new skin; the door is then cleared and the bounds remeasured.
        for (room in rooms) {
            room.refreshChildren()
        }

        spine.setAttachment("door", "")
        bounds.copyFrom(measureBounds())
    }

    /**
     * The default null argument lets this serve directly as a moment-change listener.
     */
    private fun onDayChange(e: Any? = null) {
        updateRooms()
        updateSeason()
    }

    private fun onCultureChange(cultureController: CultureController) {
        // Clearing the cache makes updateSeason rebuild the skin for the new culture even when the
        // season is unchanged.
        lastSeasonId = null
        updateSeason()
    }

    /**
     * The context fills the shared array for the current distance before the lamps, super, each
     * room slot and the TV read it. The TV slot is tinted only while a show is on.
     */
    override fun updateColorTransform2() {
        val f = distanceMeters
        val transform = lightTransform
        context.updateColorTransform(transform, f, "light")
        lampController.colorTransform = transform
        super.updateColorTransform2()

        for (item in rooms) {
            for (slot in item.children) {
                slot.applySlotColor()
            }
        }
        spine.setSlotColorTransform("tv", if (tvShowName != null) transform else null)
        applyLightSlots(getSlotNames())
    }

    override fun onLoaded() {
        isVisible = true
        updateSeason()
        updateRooms()
        for (item in rooms) {
            item.activate()
        }
        // Listeners are added only here, which is why doDispose removes them only when isLoaded.
        context.moment.onChange.add(this::onDayChange)
        context.culture.onChange.add(this::onCultureChange)
        // About 70% of loads pick a weighted show; the rest leave the TV off.
        val showName = if (kotlin.random.Random.nextFloat() < 0.7f) tvShowPicker.pick() else null // the TV is on 70% of the time
        tvShowName = showName
        // Runs last so the colour pass sees the chosen TV state and the activated rooms.
        finishLoading()
    }

    /** Applies the light to the rooms, lamps and TV now that they are all set up. */
    private fun finishLoading() {
        updateColorTransform2()
    }

    override fun doDispose() {
        if (isLoaded) {
            for (item in rooms) {
                item.disposeAll()
            }
            context.moment.onChange.remove(this::onDayChange)
            context.culture.onChange.remove(this::onCultureChange)
        }
        // The garland is disposed whether or not the house finished loading.
        lampController.dispose()
    }

    override fun doPlayStateChange(play: Boolean) {
        super.doPlayStateChange(play)
        lampController.setResumed(play)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        lampController.setResumed(isPlay)
    }

    /**
     * The first slot that consumes the tap ends the search across all rooms.
     */
    override fun doTap(e: PointerEvent) {
        for (item in rooms) {
            var didTouch = false
            for (slot in item.children) {
                if (slot.dispatchTouch(e)) {
                    didTouch = true
                    break
                }
            }
            if (didTouch) {
                break
            }
        }
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        // A point must pass the base bounds check and then land on a slot; slots test in global
        // coordinates, hence the conversion.
        if (!super.hitTest(x, y)) return false
        val pGlobal = localToGlobal(Point2(x, y))
        for (room in rooms) {
            for (slot in room.children) {
                if (slot.hitTest(pGlobal)) return true
            }
        }
        return false
    }

    companion object {
        private val lampSlotNames = AnimationNames.buildNames("lamp_", 33, 1)
        private val windowSlotNames = AnimationNames.buildNames("window_", 4, 1)
        private val windowLightSlotNames = AnimationNames.buildNames("window_light_", 4, 1)
        /**
         * News carries weight 0.4, twice the 0.2 of each other show.
         */
        private val tvShowPicker: RandomPicker<String> =
            RandomPicker(
                arrayOf(
                    0.4f to "news",
                    0.2f to "movie",
                    0.2f to "football",
                    0.2f to "fishing",
                    0.2f to "santa_barbara",
                    0.2f to "pole_chudes",
                    0.2f to "vid",
                    0.2f to "love",
                    0.2f to "noise",
                    0.2f to "pause"
                )
            )

        /**
         * Cifer slots, the window lights and "door_light" make up the light slots tinted after
         * each colour update; the list is built once, on first use.
         */
        private fun buildSlotNames(): Array<String> {
            val result = ArrayList<String>()
            result.addAll(AnimationNames.buildNames("cifer", 3, 1))
            result.addAll(windowLightSlotNames)
            result.add("door_light")
            return result.toTypedArray()
        }

        private val slotNamesLazy = lazy(::buildSlotNames)

        private fun getSlotNames(): Array<String> {
            return slotNamesLazy.value
        }
    }
}
