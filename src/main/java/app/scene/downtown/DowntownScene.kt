/*
 * Builds seven downtown buildings when the part is attached. Each one pairs a display object,
 * found by name in the container, with a BuildingSprite whose batch gets window quads placed in
 * scaled coordinates. Each builder also collects the building's optional lights, snow and neon
 * children into lists that updateLights recolors. Bodies and snow get far-distance transforms,
 * while window sprites, light layers and neon get a near "light" transform. onUpdate runs the full
 * refresh or only the light pass, and onSetVisible toggles sprite playback. onDetach disposes
 * every entry and swaps in empty lists, so a later attach starts from nothing.
 */
package app.scene.downtown

import building.BuildingEntry
import color.ColorTransforms
import context.UpdateDelta
import context.updateColorTransform
import app.skin.TapListener
import app.skin.TapListener.TapHandler
import app.landscape2.LandscapePart
import device.Device
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Sprite
import windowlights.BuildingSprite
import windowlights.SpriteIds

/**
 * The constructor argument names the container whose children b1, b2, b3 and b4_mc to b7_mc the
 * builders read through the inherited container property.
 */
class DowntownScene : LandscapePart("downtown_mc") {
    companion object {
        /**
         * SIGN_NEAR_DISTANCE feeds the near "light" transform used on window sprites, light layers
         * and neon. FAR_DISTANCE feeds the body and snow transforms and the parallax distance.
         */
        private const val SIGN_NEAR_DISTANCE = 200f
        private const val FAR_DISTANCE = 1000f
    }

    /**
     * Tap handler that opens a fixed URL through Device. addNeonSign registers it on the neon sign
     * of building 4.
     */
    private class WebsiteLinkListener : TapHandler {
        override fun handle(e: PointerEvent) {
            Device.instance.openUrl("http://app-site.example?ref=airport_neon")
        }
    }


    /**
     * Uses the same distance that updateLights passes for the far color transform, so parallax and
     * body tint share one depth value.
     */
    init {
        parallaxDistance = FAR_DISTANCE
    }


    /**
     * Filled by addBuilding in build order; onUpdate, onSetVisible and onDetach walk it in that
     * order. The four lists are var because onDetach replaces them instead of clearing them.
     */
    private var buildings: ArrayList<BuildingEntry> = ArrayList()
    private var lightLayers: ArrayList<DisplayObject> = ArrayList()
    private var neonSigns = ArrayList<DisplayObjectContainer>()
    private var snowLayers: ArrayList<DisplayObject> = ArrayList()



    /**
     * Adds two paired rows at y0 and y0 + 8s, then vertQty single wide windows spaced 7.3s apart.
     * Quads that share a frame id form one lit group, so count goes up once per id, not once per
     * quad. For vertQty 23 that is 25 ids and 27 quads; with s = 1 and y0 = 68.05, the rows sit at
     * 68.05, 76.05, 83.35 and onward.
     */
    private fun addWindowRow(sprite: BuildingSprite, x: Float, y0: Float, vertQty: Int) {
        val spriteSheet = sprite.batch
        val w = scale() * 8.5f
        val h = scale() * 3.65f
        val dx = 12.450001f * scale()
        var y = y0
        var frameId = SpriteIds.nextId()
        spriteSheet.count++
        spriteSheet.addQuad(frameId, x, y, w, h)
        spriteSheet.addQuad(frameId, x + dx, y, w, h)
        y += scale() * 8f
        frameId = SpriteIds.nextId()
        spriteSheet.count++
        spriteSheet.addQuad(frameId, x, y, w, h)
        spriteSheet.addQuad(frameId, x + dx, y, w, h)
        val w2 = scale() * 22.8f
        val dy = scale() * 7.2999954f
        y += dy
        for (i in 0 until vertQty) {
            frameId = SpriteIds.nextId()
            spriteSheet.count++
            spriteSheet.addQuad(frameId, x, y, w2, h)
            y += dy
        }
    }

    /**
     * Lays out a fixed column: paired windows at 73.15s, 87.5s and 94.6s, then 22 wide single
     * windows from 102.35s in steps of 7.1s. That gives 25 ids and 28 quads; with s = 1, the last
     * wide row lands at 102.35 + 21 * 7.1 = 251.45.
     */
    private fun addWindowColumn(sprite: BuildingSprite, x: Float) {
        val spriteSheet = sprite.batch
        var w = scale() * 4.85f
        var h = scale() * 9.15f
        var y = scale() * 73.15f
        val dx = 7.1000004f * scale()
        var frameId = SpriteIds.nextId()
        spriteSheet.count++
        spriteSheet.addQuad(frameId, x, y, w, h)
        spriteSheet.addQuad(frameId, x + dx, y, w, h)
        y = scale() * 87.5f
        w = scale() * 4.85f
        h = scale() * 3.55f
        frameId = SpriteIds.nextId()
        spriteSheet.count++
        spriteSheet.addQuad(frameId, x, y, w, h)
        spriteSheet.addQuad(frameId, x + dx, y, w, h)
        y = scale() * 94.6f
        frameId = SpriteIds.nextId()
        spriteSheet.count++
        spriteSheet.addQuad(frameId, x, y, w, h)
        spriteSheet.addQuad(frameId, x + dx, y, w, h)
        y = scale() * 102.35f
        w = scale() * 12.95f
        val dy = 7.0999985f * scale()
        for (i in 0 until 22) {
            frameId = SpriteIds.nextId()
            spriteSheet.count++
            spriteSheet.addQuad(frameId, x, y, w, h)
            y += dy
        }
    }

    /**
     * Called from onDetach. It returns quietly when b4_mc is not a container, but the non-null
     * cast of neon_mc throws when that child is missing or not a container.
     */
    private fun initNeon() {
        val container = container
        val b4 = container.getChildByName("b4_mc") as? DisplayObjectContainer ?: return
        val neon = b4.getChildByName("neon_mc") as DisplayObjectContainer
        setupNeon(neon)
    }

    /**
     * Uses the same quality test as addNeonSign, so the shared controller is detached only when it
     * was attached there.
     */
    private fun setupNeon(neon: DisplayObjectContainer) {
        // Neon taps are only handled below quality level 4
        if (context2.quality != 4) {
            neonController.detach()
        }
    }

    /**
     * Pushes the current flag, stage color and play state to every window sprite, then reapplies
     * lights. onAttach and full-delta updates use this path.
     */
    private fun updateBuildings() {
        val n = buildings.size
        for (i in 0 until n) {
            val sprite = buildings[i].sprite
            sprite.setFlag(context2.flag)
            sprite.setColor(context2.stage().color())
            sprite.setPlay(isPlaying())
        }
        updateLights()
    }

    /**
     * Builds two transforms each pass: a far one at FAR_DISTANCE and a near "light" one at
     * SIGN_NEAR_DISTANCE. Each building body gets the far transform and its window sprite gets the
     * near one.
     */
    private fun updateLights() {
        val isNight = context2.dayTime.isNight()
        val distantMat = ColorTransforms.instance.colorTransform()
        context2.updateColorTransform(distantMat, FAR_DISTANCE)
        val nearMat = ColorTransforms.instance.lightColorTransform()
        context2.updateColorTransform(nearMat, SIGN_NEAR_DISTANCE, "light")
        for (i in 0 until buildings.size) {
            val entry = buildings[i]
            DisplayUtil.setColorTransform(entry.display, distantMat)
            entry.sprite.applyColorTransform(nearMat)
        }

        for (i in lightLayers.indices) {
            val layer = lightLayers[i]
            layer.setVisible(isNight)
            // By day the layer is only hidden. Its old transform stays in place until the next
            // night pass sets a new one.
            if (isNight) {
                DisplayUtil.setColorTransform(layer, nearMat)
            }
        }
        for (i in neonSigns.indices) {
            val neon = neonSigns[i]
            DisplayUtil.setColorTransform(neon, nearMat)
        }

        // The far transform is recomputed for the snow layers
        context2.updateColorTransform(distantMat, FAR_DISTANCE, "snow")
        // distantMat is reused, so the building loop above must run before the snow recompute.
        // Moving it after would tint the bodies with the snow parameters.
        for (i in snowLayers.indices) {
            val layer = snowLayers[i]
            DisplayUtil.setColorTransform(layer, distantMat)
        }
    }

    /**
     * Commits the batch, so every quad must be added before this call. It then copies the same
     * state updateBuildings sets, so a new sprite matches the scene before the next refresh.
     */
    private fun addBuilding(be: BuildingEntry) {
        buildings.add(be)
        val sprite = be.sprite
        sprite.batch.commit()
        sprite.setPlay(isPlaying())
        sprite.setFlag(context2.flag)
        sprite.setColor(context2.stage().color())
    }

    /**
     * b1 must exist as a container or the cast throws. If it has no children, b1 itself is the
     * body; otherwise body_mc is used. Lays 44 rows, each with two strips: one at x 7.25s and
     * width 27.75s, one at x 51.05s and width 41.1s. Rows step 4.7s, so with s = 1 they run from
     * 59 to 59 + 43 * 4.7 = 261.1. That makes 88 ids.
     */
    private fun buildDowntown1() {
        val container = container
        var b01 = container.getChildByName("b1") as DisplayObjectContainer
        var display: DisplayObject? = b01
        if (!b01.children.isEmpty()) {
            display = b01.getChildByName("body_mc")
            b01.getChildByNameOrNull("lights_mc")?.let { lightLayers.add(it) }
            b01.getChildByNameOrNull("snow_mc")?.let { snowLayers.add(it) }

        }
        val s = scale()
        val sprite = BuildingSprite(88)
        val spriteSheet = sprite.batch
        sprite.setName("Downtown 1")
        spriteSheet.setName(sprite.getName())
        sprite.layer = 2
        val be = BuildingEntry(display, sprite)
        val w0 = s * 27.75f
        val w1 = s * 41.1f
        val h = s * 2.8f
        val dx0 = 7.25f * s
        val dx1 = 51.05f * s
        var vertQty = 44
        var y = 59f * s
        var frameId: Int
        var localY = y
        for (i in 0 until vertQty) {
            frameId = SpriteIds.nextId()
            spriteSheet.count++
            spriteSheet.addQuad(frameId, dx0, localY, w0, h)
            frameId = SpriteIds.nextId()
            spriteSheet.addQuad(frameId, dx1, localY, w1, h)
            spriteSheet.count++
            localY += (s * 4.700000000000003).toFloat()
        }
        addBuilding(be)
    }

    /**
     * Makes a grid of 18 rows by 7 windows, 126 ids. With s = 1, x runs from 41.6 to 41.6 + 6 *
     * 8.1 = 90.2, and y from 6.2 to 6.2 + 17 * 7 = 125.2.
     */
    private fun buildDowntown2() {
        val container = container
        var b02 = container.getChildByName("b2") as DisplayObjectContainer
        var display: DisplayObject? = b02
        if (!b02.children.isEmpty()) {
            display = b02.getChildByName("body_mc")
            b02.getChildByNameOrNull("lights_mc")?.let { lightLayers.add(it) }
            b02.getChildByNameOrNull("snow_mc")?.let { snowLayers.add(it) }
        }
        val s = scale()
        val sprite = BuildingSprite(126)
        val spriteSheet = sprite.batch
        sprite.setName("Downtown 2")
        spriteSheet.setName(sprite.getName())
        sprite.layer = 2
        val be = BuildingEntry(display, sprite)
        val w = s * 6.05f
        val h = s * 4f
        var vertQty = 18
        var y = s * 6.2f
        for (i in 0 until vertQty) {
            var x = 41.6f * s
            for (j in 0..6) {
                val frameId = SpriteIds.nextId()
                spriteSheet.count++
                spriteSheet.addQuad(frameId, x, y, w, h)
                x += 8.100002f * s
            }
            y += 7 * s
        }
        addBuilding(be)
    }

    /**
     * Built from helpers: two window columns at x 3.75s and 26.05s, and two tall single windows at
     * y 53.25s. Then come three window rows: at x 52.45s and 91.0s from y 68.05s with 23 wide
     * windows each, and at x 127.2s from y 90.2s with 21.
     */
    private fun buildDowntown3() {
        val container = container
        var b03 = container.getChildByName("b3") as DisplayObjectContainer
        var display: DisplayObject? = b03
        if (!b03.children.isEmpty()) {
            display = b03.getChildByName("body_mc")
            b03.getChildByNameOrNull("lights_mc")?.let { lightLayers.add(it) }
            b03.getChildByNameOrNull("snow_mc")?.let { snowLayers.add(it) }
        }
        val sprite = BuildingSprite(137)
        val spriteSheet = sprite.batch
        sprite.setName("Downtown 3")
        spriteSheet.setName(sprite.getName())
        sprite.layer = 2
        val be = BuildingEntry(display, sprite)
        addWindowColumn(sprite, scale() * 3.75f)
        addWindowColumn(sprite, scale() * 26.05f)
        val x = scale() * 52.45f
        val w2 = scale() * 8.5f
        val h2 = scale() * 9.4f
        val dx2 = 12.450001f * scale()
        var frameId = SpriteIds.nextId()
        spriteSheet.count++
        spriteSheet.addQuad(frameId, x, scale() * 53.25f, w2, h2)
        frameId = SpriteIds.nextId()
        spriteSheet.count++
        spriteSheet.addQuad(frameId, x + dx2, scale() * 53.25f, w2, h2)
        addWindowRow(sprite, scale() * 52.45f, scale() * 68.05f, 23)
        addWindowRow(sprite, scale() * 91.0f, scale() * 68.05f, 23)
        addWindowRow(sprite, scale() * 127.2f, scale() * 90.2f, 21)
        addBuilding(be)
    }

    /**
     * If b4_mc is a container, neon_mc is required and becomes a neon sign, lights_mc is optional,
     * and snow_mc is kept only when body_mc exists. A container without body_mc fails checkNotNull
     * with IllegalStateException. Otherwise b4_mc itself is the body.
     */
    private fun buildDowntown4() {
        val container = container
        var b04 = container.getChildByName("b4_mc")
        val isDisplayContainer = b04 is DisplayObjectContainer


        var display: DisplayObject?
        if (isDisplayContainer) {
            val builderContainer = b04 as DisplayObjectContainer
            val neon = builderContainer.getChildByName("neon_mc") as DisplayObjectContainer
            addNeonSign(neon)
            builderContainer.getChildByNameOrNull("lights_mc")?.let { lightLayers.add(it) }
            display = b04.getChildByNameOrNull("body_mc")
            if (display != null) {
                b04.getChildByNameOrNull("snow_mc")?.let { snowLayers.add(it) }
            }
        } else {
            display = b04
        }
        checkNotNull(display)

        val s = scale()
        val sprite = BuildingSprite(438)
        val spriteSheet = sprite.batch
        sprite.setName("Downtown 4")
        spriteSheet.setName(sprite.getName())
        sprite.layer = 2
        val be = BuildingEntry(display, sprite)
        val w = s * 4.45f
        val h = s * 4.65f
        val dx0 = 2.7f * s
        val dx1 = 5.85f * s
        var y = 20.45f * s
        // Each of the 23 rows adds 10 ids: nine paired windows and a single one at 102.15s. The
        // pair at 49.35s has a narrower second quad (2.65s), and the pairs from 59.45s on are
        // spaced 5.15s instead of 5.85s.
        for (i in 0..22) {
            var frameId: Int
            spriteSheet.count++
            frameId = SpriteIds.nextId()
            spriteSheet.addQuad(frameId, dx0, y, w, h)
            spriteSheet.addQuad(frameId, dx0 + dx1, y, w, h)
            spriteSheet.count++
            frameId = SpriteIds.nextId()
            spriteSheet.addQuad(frameId, 14.4f * s, y, w, h)
            spriteSheet.addQuad(frameId, 14.4f * s + dx1, y, w, h)
            spriteSheet.count++
            frameId = SpriteIds.nextId()
            spriteSheet.addQuad(frameId, 26.05f * s, y, w, h)
            spriteSheet.addQuad(frameId, 26.05f * s + dx1, y, w, h)
            spriteSheet.count++
            frameId = SpriteIds.nextId()
            spriteSheet.addQuad(frameId, 37.7f * s, y, w, h)
            spriteSheet.addQuad(frameId, 37.7f * s + dx1, y, w, h)
            spriteSheet.count++
            frameId = SpriteIds.nextId()
            spriteSheet.addQuad(frameId, 49.35f * s, y, w, h)
            spriteSheet.addQuad(frameId, 49.35f * s + dx1, y, 2.65f * s, h)
            spriteSheet.count++
            frameId = SpriteIds.nextId()
            spriteSheet.addQuad(frameId, 59.45f * s, y, w, h)
            spriteSheet.addQuad(frameId, 59.45f * s + 5.15f * s, y, w, h)
            spriteSheet.count++
            frameId = SpriteIds.nextId()
            spriteSheet.addQuad(frameId, 70.1f * s, y, w, h)
            spriteSheet.addQuad(frameId, 70.1f * s + 5.15f * s, y, w, h)
            spriteSheet.count++
            frameId = SpriteIds.nextId()
            spriteSheet.addQuad(frameId, 80.8f * s, y, w, h)
            spriteSheet.addQuad(frameId, 80.8f * s + 5.15f * s, y, w, h)
            spriteSheet.count++
            frameId = SpriteIds.nextId()
            spriteSheet.addQuad(frameId, 91.5f * s, y, w, h)
            spriteSheet.addQuad(frameId, 91.5f * s + 5.15f * s, y, w, h)
            spriteSheet.count++
            frameId = SpriteIds.nextId()
            spriteSheet.addQuad(frameId, 102.15f * s, y, w, h)
            // After rows 19 and 21 the step shrinks to 7.05s. With s = 1, row 19 is at 182.9, row
            // 20 at 189.95, row 21 at 198.5 and row 22 at 205.55.
            if (i == 19 || i == 21) {
                y -= 1.5f * s
            }
            y += 8.55f * s
        }
        addBuilding(be)
    }

    /**
     * lights_mc and snow_mc are collected only when body_mc is found. A container without body_mc
     * fails checkNotNull, and a non-container b5_mc is used as the body directly.
     */
    private fun buildDowntown5() {
        val container = container
        var b05 = container.getChildByName("b5_mc")
        val isDisplayContainer = b05 is DisplayObjectContainer
        var display: DisplayObject?
        if (isDisplayContainer) {
            val builderContainer = b05 as DisplayObjectContainer
            display = b05.getChildByNameOrNull("body_mc")
            if (display != null) {
                builderContainer.getChildByNameOrNull("lights_mc")?.let { lightLayers.add(it) }
                builderContainer.getChildByNameOrNull("snow_mc")?.let { snowLayers.add(it) }
            }

        } else {
            display = b05
        }
        val s = scale()
        val sprite = BuildingSprite(283)
        val spriteSheet = sprite.batch
        sprite.setName("Downtown 5")
        spriteSheet.setName(sprite.getName())
        sprite.layer = 2
        checkNotNull(display)
        val be = BuildingEntry(display, sprite)
        val w = s * 11.45f
        val w1 = s * 7.25f
        val h = s * 4.65f
        val dx = 8.95f * s
        var vertQty = 26
        var y: Float = 43.7f * s
        var frameId: Int
        
        for (i in 0 until vertQty) {
            frameId = SpriteIds.nextId()
            spriteSheet.count++
            var offset = 0f
            // The five narrow windows from x 1.9s, spaced 8.95s, share one frame id with the wide
            // window at 46.65s, so all six light as one group.
            for (j in 0..4) {
                spriteSheet.addQuad(frameId, s * 1.9f + offset, y, w1, h)
                offset += dx
            }
            spriteSheet.addQuad(frameId, s * 46.649998f, y, w, h)
            frameId = SpriteIds.nextId()
            spriteSheet.count++
            spriteSheet.addQuad(frameId, s * 61.65f, y, w, h)
            spriteSheet.addQuad(frameId, s * 74.7f, y, w, h)
            // The two top rows end before the right part
            if (i >= 2) {
                spriteSheet.count++
                frameId = SpriteIds.nextId()
                spriteSheet.addQuad(frameId, s * 87.75f, y, w, h)
                spriteSheet.addQuad(frameId, s * 100.8f, y, w, h)
                spriteSheet.count++
                frameId = SpriteIds.nextId()
                spriteSheet.addQuad(frameId, s * 113.85f, y, w, h)
            }
            y += s * 7f
        }
        addBuilding(be)
    }

    /**
     * A container without body_mc falls back to the container itself, and no lights_mc is
     * collected here. Frame ids come from randomId and randomAltId instead of nextId.
     */
    private fun buildDowntown6() {
        val container = container
        var b6 = container.getChildByName("b6_mc")
        val isDisplayContainer = b6 is DisplayObjectContainer
        var display: DisplayObject?
        if (isDisplayContainer) {
            val builderContainer = b6 as DisplayObjectContainer
            display = builderContainer.getChildByNameOrNull("body_mc")
            if (display != null) {
                builderContainer.getChildByNameOrNull("snow_mc")?.let { snowLayers.add(it) }
            } else {
                display = b6
            }
        } else {
            display = b6
        }
        val s = scale()
        val sprite = BuildingSprite(129)
        val spriteSheet = sprite.batch
        sprite.setName("Downtown 6")
        spriteSheet.setName(sprite.getName())
        sprite.layer = 2
        val be = BuildingEntry(display, sprite)
        val w = s * 2.9f
        val w1 = 4.05f * s
        val h = s * 9.4f
        val h1 = s * 4.65f
        var frameId: Int
        var vertQty = 11
        var y: Float = 7.05f * s
        for (i in 0 until vertQty) {
            spriteSheet.count++
            frameId = SpriteIds.randomId()
            // Row 0 uses the taller height h (9.4s) and skips the right-hand group. Later rows use
            // h1 and add three more ids, giving 6 ids in row 0 and 9 in each other row.
            spriteSheet.addQuad(frameId, 4.45f * s, y, w, if (i == 0) h else h1)
            spriteSheet.addQuad(frameId, 11.1f * s, y, w, if (i == 0) h else h1)
            spriteSheet.count++
            frameId = SpriteIds.randomId()
            spriteSheet.addQuad(frameId, 18.45f * s, y, w, if (i == 0) h else h1)
            spriteSheet.count++
            frameId = SpriteIds.randomAltId()
            spriteSheet.addQuad(frameId, 31.05f * s, y, w, if (i == 0) h else h1)
            spriteSheet.count++
            frameId = SpriteIds.randomAltId()
            spriteSheet.addQuad(frameId, 76.35f * s, y, w1, if (i == 0) h else h1)
            spriteSheet.count++
            frameId = SpriteIds.randomId()
            spriteSheet.addQuad(frameId, 93.95f * s, y, w1, if (i == 0) h else h1)
            spriteSheet.count++
            frameId = SpriteIds.randomId()
            spriteSheet.addQuad(frameId, 104.25f * s, y, w1, if (i == 0) h else h1)
            spriteSheet.addQuad(frameId, 113.55f * s, y, w1, if (i == 0) h else h1)
            if (i != 0) {
                spriteSheet.count++
                frameId = SpriteIds.randomId()
                spriteSheet.addQuad(frameId, 141.9f * s, y, w1, h1)
                spriteSheet.count++
                frameId = SpriteIds.randomId()
                spriteSheet.addQuad(frameId, 151.0f * s, y, w1, h1)
                spriteSheet.addQuad(frameId, 159.25f * s, y, w1, h1)
                spriteSheet.count++
                frameId = SpriteIds.randomAltId()
                spriteSheet.addQuad(frameId, 170.75f * s, y, w1, h1)
            }
            // For row 0 this increment is thrown away by the reset below. Rows 1 to 10 then sit at
            // 21.65s + (i - 1) * 9.95s, so row 10 is at 111.2 when s = 1.
            y += s * 9.95f
            // The first row is taller, the regular rows start below it
            if (i == 0) {
                y = s * 21.65f
            }
        }
        addBuilding(be)
    }

    /**
     * A body_mc that is present but not a Sprite makes the cast throw. A missing body_mc falls
     * back to the container. Each of the 23 rows has 4 windows of width 5.7s from x 3.45s, spaced
     * 10.2s, then 7 windows of width 6.05s from x 49.75s, spaced 10.85s: 11 ids per row and 253 in
     * all.
     */
    private fun buildDowntown7() {
        val container = container
        var b07 = container.getChildByName("b7_mc")
        val isDisplayContainer = b07 is DisplayObjectContainer
        var display: DisplayObject?
        if (isDisplayContainer) {
            val builderContainer = b07 as DisplayObjectContainer
            display = builderContainer.getChildByNameOrNull("body_mc") as Sprite?
            if (display != null) {
                builderContainer.getChildByNameOrNull("lights_mc")?.let { lightLayers.add(it) }
                builderContainer.getChildByNameOrNull("snow_mc")?.let { snowLayers.add(it) }
            } else {
                display = b07
            }
        } else {
            display = b07
        }

        val s = scale()
        val sprite = BuildingSprite(254)
        val spriteSheet = sprite.batch
        sprite.setName("Downtown 7")
        spriteSheet.setName(sprite.getName())
        sprite.layer = 2
        val be = BuildingEntry(display, sprite)
        val w1 = 6.05f * s
        val w2 = 5.7f * s
        val h = 4f * s
        var y = 14.3f * s
        for (j in 0..22) {
            var x = 3.45f * s
            for (i in 0..3) {
                spriteSheet.count++
                val frameId: Int = SpriteIds.nextId()
                spriteSheet.addQuad(frameId, x, y, w2, h)
                x += 10.2f * s
            }
            x = 49.75f * s
            for (i in 0..6) {
                spriteSheet.count++
                val frameId: Int = SpriteIds.nextId()
                spriteSheet.addQuad(frameId, x, y, w1, h)
                x += 10.849998f * s
            }
            y += 7f * s
        }
        addBuilding(be)
    }

    /**
     * A single controller serves every neon sign. addNeonSign attaches it and setupNeon detaches
     * it, under the same quality test.
     */
    private val neonController = TapListener()
    private val neonClickListener: TapHandler =
        WebsiteLinkListener()


    /**
     * The sign is always recolored and always made interactive. The tap handler is attached only
     * when quality is not 4.
     */
    private fun addNeonSign(neon: DisplayObjectContainer) {
        neonSigns.add(neon)
        neon.setInteractive(true)
        if (context2.quality != 4) {
            neonController.attach(neon, neonClickListener)
        }
    }

    /**
     * Building 5 is built before 4, which sets their order in the buildings list. The final
     * updateBuildings runs after every list is filled, so the first light pass covers all
     * collected layers.
     */
    override fun onAttach() {
        buildDowntown1()
        buildDowntown2()
        buildDowntown3()
        buildDowntown5()
        buildDowntown4()
        buildDowntown6()
        buildDowntown7()
        updateBuildings()
    }

    /**
     * The lists are replaced after disposal so that a later onAttach does not append fresh entries
     * and layers next to stale ones.
     */
    override fun onDetach() {
        initNeon()
        var i = 0
        val n = buildings.size
        while (i < n) {
            buildings[i].dispose()
            i++
        }
        buildings = ArrayList()
        lightLayers = ArrayList()
        neonSigns = ArrayList()
        snowLayers = ArrayList()
    }

    /**
     * A full delta returns after updateBuildings, because that already calls updateLights; falling
     * through would run the light pass twice.
     */
    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all) {
            updateBuildings()
            return
        }
        if (delta.light) {
            updateLights()
        }
    }

    /**
     * Only sprite playback follows visibility; the body, light and snow display objects are not
     * touched here.
     */
    override fun onSetVisible(value: Boolean) {
        var i = 0
        val n = buildings.size
        while (i < n) {
            buildings[i].sprite.setPlay(value)
            i++
        }
    }
}
