/*
 * Holds a landscape manifest: top-level flags, pan limits, per-orientation pivot and size data,
 * action categories, UI descriptors, and an ordered list of view manifests whose first entry is
 * the default view. readJson fills every part from a JSON object, and deserialize parses a string,
 * runs readJson and then seals the object. writeJson emits the top-level fields and orientation
 * blocks, then hands the same map to the first view. Property setters call assertThread, and most
 * also call assertSeal. Orientation infos and views are registered with addInterThreadChild when
 * attached and unregistered when replaced or cleared.
 */
package yo.lib.mp.model.landscape

import geometry.Point2

import logging.Log

import util.DimensionUtils

import rs.core.MpLogger
import rs.core.json.JsonHelper
import rs.core.thread.AuthState
import rs.lib.mp.pixi.PointF

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import yo.lib.mp.model.landscape.ui.LandscapeAction
import yo.lib.mp.model.landscape.ui.LandscapeActionCategory
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi

class LandscapeManifest : AuthState() {
    /**
     * Layout data for one orientation: a pivot point, an undisclosed size and a banner overlap.
     * Pivot and size are lateinit, so reading either before it is set throws.
     */
    class OrientationInfo : AuthState() {

        /**
         * Deep-copies pivot and size only when they have been set, so copying a partly filled
         * instance never reads an uninitialized lateinit; the overlap is copied as a plain Int.
         */
        fun copy(): OrientationInfo {
            val result = OrientationInfo()
            if (isPivotInitialized) {
                result._pivot = Point2()
                result._pivot!!.copyFrom(_pivot)
            }
            if (isUndisclosedSizeInitialized) {
                result._undisclosedSize = PointF()
                result._undisclosedSize!!.copyFrom(_undisclosedSize)
            }
            result.bottomBannerMaxHeightOverlap = bottomBannerMaxHeightOverlap
            return result
        }

        /**
         * Rounds pivot x/y and size x/y through DimensionUtils.toPixels before comparing, so two
         * floats that map to the same pixel count are equal. bottomBannerMaxHeightOverlap is not
         * compared. Both instances must have pivot and size set.
         */
        override fun equals(other: Any?): Boolean {
            if (other is OrientationInfo) {
                if (this === other) return true
                return DimensionUtils.toPixels(pivot.values[0]) == DimensionUtils.toPixels(other.pivot.values[0])
                        && DimensionUtils.toPixels(pivot.values[1]) == DimensionUtils.toPixels(other.pivot.values[1])
                        && DimensionUtils.toPixels(undisclosedSize.y) == DimensionUtils.toPixels(other.undisclosedSize.y)
                        && DimensionUtils.toPixels(undisclosedSize.x) == DimensionUtils.toPixels(other.undisclosedSize.x)
            }
            return false
        }

        /**
         * Backing field for pivot; the public accessors add the thread check and, on write, the
         * seal check.
         */
        private lateinit var _pivot: Point2

        var pivot: Point2
            get() {
                assertThread()
                return _pivot
            }
            set(value) {
                assertThread()
                assertSeal()
                _pivot = value
            }

        private lateinit var _undisclosedSize: PointF

        var undisclosedSize: PointF
            get() {
                assertThread()
                return _undisclosedSize
            }
            set(value) {
                assertThread()
                assertSeal()
                _undisclosedSize = value
            }

        /**
         * Has no thread or seal checks, unlike pivot and size; written to JSON only when it is
         * non-zero.
         */
        var bottomBannerMaxHeightOverlap: Int = 0

        /**
         * Uses the same pixel-converted pivot and size values that equals compares.
         */
        override fun hashCode(): Int =
            ((DimensionUtils.toPixels(pivot.values[0]) * 31 + DimensionUtils.toPixels(pivot.values[1])) * 31
                    + DimensionUtils.toPixels(undisclosedSize.x)) * 31 + DimensionUtils.toPixels(undisclosedSize.y)

        /**
         * Property references let copy test the lateinit state without triggering the access
         * exception.
         */
        private val isPivotInitialized: Boolean get() = ::_pivot.isInitialized
        private val isUndisclosedSizeInitialized: Boolean get() = ::_undisclosedSize.isInitialized
    }

    companion object {
        /**
         * Default formatVersion for manifests built in code; readJson replaces it with the stored
         * value.
         */
        const val CURRENT_FORMAT_VERSION = 2
        const val KEY_WIDTH = "width"
        const val KEY_HEIGHT = "height"
        const val KEY_UNDISCLOSED_SIZE = "undisclosedSize"
        const val KEY_BOTTOM_BANNER_MAX_HEIGHT_OVERLAP = "bottomBannerMaxHeightOverlap"
    }

    /**
     * Index 0 is the default view. Construction adds one, and readJson always rebuilds the list
     * with the root-node view first.
     */
    private val _views: MutableList<LandscapeViewManifest> = ArrayList()

    /**
     * Detaches the previous info and attaches the new one as an inter-thread child, so only the
     * current value stays registered; assigning null only detaches.
     */
    private var landscapeInfo: OrientationInfo? = null
        set(value) {
            assertSeal()
            assertThread()
            if (field != null) {
                removeInterThreadChild(field!!)
            }
            if (value != null) {
                addInterThreadChild(value)
            }
            field = value
        }

    /**
     * Same attach and detach pattern as landscapeInfo; this is orientation 1 in getOrientationInfo
     * and setOrientationInfo.
     */
    private var portraitInfo: OrientationInfo? = null
        set(value) {
            assertSeal()
            assertThread()
            if (field != null) {
                removeInterThreadChild(field!!)
            }
            if (value != null) {
                addInterThreadChild(value)
            }
            field = value
        }

    var actions: LandscapeActions? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * Throws IllegalStateException while actions is null, which happens whenever the JSON had no
     * "actions" entry.
     */
    val requireActions: LandscapeActions
        get() = checkNotNull(actions)

    @JvmField
    var coverId: String? = null

    /**
     * Unguarded field; written as "allowPublish" only when true.
     */
    var isPublishingAllowed: Boolean = false

    /**
     * The setter skips the assignment when the value is unchanged, but the thread and seal checks
     * still run first.
     */
    var name: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) {
                return
            }
            field = value
        }

    var propertiesUi: LandscapePropertiesUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    var surpriseMenuUi: LandscapeSurpriseMenuUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * Unguarded field, read from and written to "overlayCopyrightBar".
     */
    var toOverlayCopyrightBar: Boolean = false

    var type: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            if (field == value) {
                return
            }
            field = value
        }

    /**
     * The setter is private, so only readJson and copy change version and formatVersion.
     */
    var version: Int = 1
        private set

    var formatVersion: Int = CURRENT_FORMAT_VERSION
        private set

    @JvmField
    var isPanDownAllowed: Boolean = true
    /**
     * NaN is the value readJson uses when "yMinPan" or "yMaxPan" is absent.
     */
    var yMinPan: Float = Float.NaN
    var yMaxPan: Float = Float.NaN

    /**
     * Adds the default view with thread protection switched off and turns it back on afterwards,
     * so every new manifest starts with exactly one view.
     */
    init {
        setThreadProtected(false)
        addView(LandscapeViewManifest(this))
        setThreadProtected(true)
    }

    /**
     * Returns null when the key is absent. defaultCategoryId falls back to "main", and a missing
     * "categories" array gives an empty array. Each category needs an "id" (checkNotNull throws
     * otherwise), takes an optional "icon", and turns its "buttons" strings into LandscapeAction
     * entries.
     */
    private fun readActions(obj: JsonObject, key: String): LandscapeActions? {
        assertThread()
        var e = JsonHelper.resolvePath(obj, key) ?: return null
        val result = LandscapeActions()
        val categories = ArrayList<LandscapeActionCategory>()
        val dft = JsonHelper.getString(e, "defaultCategoryId") ?: "main"
        result.defaultCategoryId = dft
        val c = JsonHelper.getArray(e, "categories")
        if (c != null) {
            for (ce in c) {
                val id = JsonHelper.getString(ce, "id")
                val icon = JsonHelper.getString(ce, "icon")
                val category = LandscapeActionCategory(checkNotNull(id))
                if (icon != null) {
                    category.iconName = icon!!
                }
                val list = JsonHelper.getArray(ce, "buttons")
                if (list != null) {
                    category.actions = list.map { LandscapeAction(it.jsonPrimitive.content) }
                }
                // Drops the category with id "test" unless MpLogger.rd is true.
                if (!MpLogger.rd && category.id == "test") {
                    continue
                }
                categories.add(category)
            }
        }
        result.categories = categories.toTypedArray()
        return result
    }

    /**
     * Returns null when the key is absent. Pivot coordinates are read as ints (default 0) and
     * stored as floats. Width and height pass through DimensionUtils.toPixels as they are read, so
     * the stored size already holds pixel counts.
     */
    private fun readOrientationJson(obj: JsonObject, key: String): OrientationInfo? {
        assertThread()
        var e = JsonHelper.resolvePath(obj, key) ?: return null
        val pivotElement = JsonHelper.resolvePath(e, "pivot")
        val result = OrientationInfo()
        result.pivot = Point2(JsonHelper.getIntOrDefault(pivotElement, "x", 0).toFloat(), JsonHelper.getIntOrDefault(pivotElement, "y", 0).toFloat())
        val sizeElement = JsonHelper.resolvePath(e, KEY_UNDISCLOSED_SIZE)
        val size = PointF()
        // A size object without "width" is logged as an error, and the whole orientation is
        // discarded, not just the size.
        if (sizeElement != null && !JsonHelper.containsKey(sizeElement, KEY_WIDTH)) {
            Log.error(IllegalStateException("width missing"))
            return null
        }
        size.x = DimensionUtils.toPixels(JsonHelper.getFloat(sizeElement, KEY_WIDTH)).toFloat()
        size.y = DimensionUtils.toPixels(JsonHelper.getFloat(sizeElement, KEY_HEIGHT)).toFloat()
        result.undisclosedSize = size
        result.bottomBannerMaxHeightOverlap = JsonHelper.getIntOrDefault(e, KEY_BOTTOM_BANNER_MAX_HEIGHT_OVERLAP, 0)
        return result
    }

    /**
     * Returns null when getArray finds no array under the key; parsing the array is left to
     * LandscapePropertiesUi.readJson, as readSurpriseMenuUi does with its own type.
     */
    private fun readPropertiesUi(obj: JsonObject, key: String): LandscapePropertiesUi? {
        assertThread()
        val array = JsonHelper.getArray(obj, key)
        if (array == null) return null
        val result = LandscapePropertiesUi()
        result.readJson(array)
        return result
    }

    private fun readSurpriseMenuUi(obj: JsonObject, key: String): LandscapeSurpriseMenuUi? {
        assertThread()
        val array = JsonHelper.getArray(obj, key)
        if (array == null) return null
        val result = LandscapeSurpriseMenuUi()
        result.readJson(array)
        return result
    }

    /**
     * Adds a child object under the key holding "pivot" {x, y} and "undisclosedSize" {width,
     * height}, each rounded by DimensionUtils.toPixels. The banner overlap is added only when it
     * differs from 0.
     */
    private fun writeOrientationJson(orientationInfo: OrientationInfo, map: MutableMap<String, JsonElement>, key: String) {
        assertThread()
        val orientationMap = JsonHelper.createChildObject(map, key)
        val pivotMap = JsonHelper.createChildObject(orientationMap, "pivot")
        JsonHelper.putInt(pivotMap, "x", DimensionUtils.toPixels(orientationInfo.pivot.values[0]))
        JsonHelper.putInt(pivotMap, "y", DimensionUtils.toPixels(orientationInfo.pivot.values[1]))
        // A NaN width aborts the write with a RuntimeException; by then the orientation and pivot
        // children are already in the map.
        if (orientationInfo.undisclosedSize.x.isNaN()) {
            throw RuntimeException("${KEY_WIDTH} missing")
        }
        val sizeMap = JsonHelper.createChildObject(orientationMap, KEY_UNDISCLOSED_SIZE)
        JsonHelper.putInt(sizeMap, KEY_WIDTH, DimensionUtils.toPixels(orientationInfo.undisclosedSize.x))
        JsonHelper.putInt(sizeMap, KEY_HEIGHT, DimensionUtils.toPixels(orientationInfo.undisclosedSize.y))
        JsonHelper.putIntIfChanged(orientationMap, KEY_BOTTOM_BANNER_MAX_HEIGHT_OVERLAP, orientationInfo.bottomBannerMaxHeightOverlap, 0)
    }

    /**
     * Throws if views is empty, for example between clearViews and the next addView.
     */
    val defaultView: LandscapeViewManifest get() = views[0]

    val views: List<LandscapeViewManifest>
        get() = _views

    /**
     * Appends and registers the view as an inter-thread child; ids are not checked for duplicates.
     */
    fun addView(view: LandscapeViewManifest) {
        _views.add(view)
        addInterThreadChild(view)
    }

    /**
     * Unregisters each view before clearing the list, which stays empty until addView is called.
     */
    fun clearViews() {
        _views.forEach {
            removeInterThreadChild(it)
        }
        _views.clear()
    }

    /**
     * Copies the scalar fields, both orientation infos and every view. actions, the UI
     * descriptors, coverId and toOverlayCopyrightBar keep the new instance's defaults.
     */
    fun copy(): LandscapeManifest {
        assertThread()
        val result = LandscapeManifest()
        result.isPublishingAllowed = this.isPublishingAllowed
        result.version = this.version
        result.formatVersion = this.formatVersion
        result.type = this.type
        result.name = this.name
        result.isPanDownAllowed = this.isPanDownAllowed
        result.yMinPan = this.yMinPan
        result.yMaxPan = this.yMaxPan
        result.portraitInfo = portraitInfo?.copy()
        result.landscapeInfo = landscapeInfo?.copy()
        // Removes the default view created by the new instance's init so the copied list replaces
        // it; each copy is bound to result.
        result.clearViews()
        views.forEach {
            result.addView(it.copy(result))
        }
        return result
    }

    /**
     * Seals only after readJson has assigned every field through its checked setters.
     */
    fun deserialize(string: String) {
        val obj = JsonHelper.parseElement(string).jsonObject
        readJson(obj)
        seal()
    }

    // orientation: 1 - portrait, 2 - landscape
    fun getOrientationInfo(orientation: Int): OrientationInfo? {
        assertThread()
        // Any value other than 1 or 2 throws IllegalArgumentException. A valid value can still
        // return null when that orientation block was absent or rejected.
        return when (orientation) {
            1 -> portraitInfo
            2 -> landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    /**
     * Linear search by id; the default view built in readJson gets no id from this class.
     */
    fun hasView(viewId: String): Boolean {
        assertThread()
        return views.find { it.id == viewId } != null
    }

    /**
     * Reads the manifest from [node], including the default view and the additional views.
     */
    fun readJson(node: JsonObject) {
        assertThread()
        // A missing "type" reads as "picture".
        val type = JsonHelper.getString(node, "type") ?: "picture"
        isPublishingAllowed = JsonHelper.getBoolean(node, "allowPublish", false)
        name = JsonHelper.getString(node, "name")
        this.type = type
        version = JsonHelper.getIntOrDefault(node, "version", 1)
        // A missing formatVersion is read as 1, while new manifests use CURRENT_FORMAT_VERSION
        // (2). On write, the value is left out only when it equals 1.
        formatVersion = JsonHelper.getIntOrDefault(node, "formatVersion", 1)
        toOverlayCopyrightBar = JsonHelper.getBoolean(node, "overlayCopyrightBar", false)
        // Defaults to true, matching writeJson, which omits "panDown" when it is true.
        isPanDownAllowed = JsonHelper.getBoolean(node, "panDown", true)
        yMinPan = JsonHelper.getFloatOrDefault(node, "yMinPan", Float.NaN)
        yMaxPan = JsonHelper.getFloatOrDefault(node, "yMaxPan", Float.NaN)
        // Orientation blocks, UI descriptors and actions are all replaced, and each becomes null
        // when its key is missing.
        portraitInfo = readOrientationJson(node, "portrait")
        landscapeInfo = readOrientationJson(node, "landscape")

        propertiesUi = readPropertiesUi(node, "propertiesUi")
        surpriseMenuUi = readSurpriseMenuUi(node, "surpriseMenuUi")

        actions = readActions(node, "actions")

        // Rebuilds the views: the default view reads the root node itself, then each "views" entry
        // becomes a child view whose id is set from "id" before its own readJson.
        clearViews()
        val view = LandscapeViewManifest(this)
        view.readJson(node)
        addView(view)

        val viewsArray = JsonHelper.getArray(node, "views")
        if (viewsArray != null) {
            for (viewElement in viewsArray) {
                val obj = viewElement.jsonObject
                val childView = LandscapeViewManifest(this)
                childView.id = JsonHelper.getString(obj, "id")
                childView.readJson(obj)
                addView(childView)
            }
        }
        check(views.isNotEmpty()) {"myViews size is 0"}
    }

    /**
     * Both setters detach the current infos, so neither orientation is written by writeJson
     * afterwards.
     */
    fun resetDisplayModeParams() {
        assertThread()
        landscapeInfo = null
        portraitInfo = null
    }

    /**
     * Produces the same text as toString, but skips the assertThread call.
     */
    fun serializeToString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonHelper.toPrettyString(JsonObject(map))
    }

    fun setOrientationInfo(orientation: Int, value: OrientationInfo?) {
        assertSeal()
        assertThread()
        when (orientation) {
            // The field setters detach the old info and attach the new one; null clears that
            // orientation.
            1 -> portraitInfo = value
            2 -> landscapeInfo = value
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    override fun toString(): String {
        assertThread()
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonHelper.toPrettyString(JsonObject(map))
    }

    /**
     * Writes the manifest fields and the default view into [map].
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        // The IfChanged calls leave a key out when it equals the given default. readJson uses the
        // same defaults, so a write followed by a read restores the values.
        JsonHelper.putBooleanIfChanged(map, "allowPublish", isPublishingAllowed, false)
        JsonHelper.putIntIfChanged(map, "version", version, 1)
        JsonHelper.putIntIfChanged(map, "formatVersion", formatVersion, 1)
        JsonHelper.putString(map, "type", type)
        JsonHelper.putString(map, "name", name)
        JsonHelper.putBooleanIfChanged(map, "overlayCopyrightBar", toOverlayCopyrightBar, false)
        JsonHelper.putBooleanIfChanged(map, "panDown", isPanDownAllowed, true)
        JsonHelper.putFloatIfChanged(map, "yMinPan", yMinPan)
        JsonHelper.putFloatIfChanged(map, "yMaxPan", yMaxPan)
        if (portraitInfo != null) {
            writeOrientationJson(portraitInfo!!, map, "portrait")
        }
        if (landscapeInfo != null) {
            writeOrientationJson(landscapeInfo!!, map, "landscape")
        }

        // The default view writes its fields into the root map itself; views after index 0 are not
        // written here.
        val rootView = views[0]
        rootView.writeJson(map)
    }
}
