/*
 * Shows a sweeper and its base at distance 270. When the day's moment is available for kind 2, it
 * swaps the sweeper for an AngelLandscape child. refresh4 rebuilds visibility and the angel child
 * on attach, on all or day updates, and on scene-state changes. Light-only updates just retint
 * through tintSweeper. That retint depends on refresh4 having set the sweeper field first.
 */
package app.landscape.town

import app.landscape2.LandscapePart
import scene.UpdateDelta
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class SweeperLandscape(path: String) : LandscapePart(path) {

    private lateinit var sweeper: DisplayObject
    private var angelPart: LandscapePart? = null
    /**
     * Remembers the last kind chosen, so the angel part is created or disposed only when the kind
     * changes.
     */
    private var activeKind: String? = null

    override fun onInit() {
        setDistance(270f)
    }

    override fun onAttach() {
        refresh4()
        context.getSceneState().onChange.add(changeListener)
    }

    override fun onDetach() {
        context.getSceneState().onChange.remove(changeListener)
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.day) {
            refresh4()
            return
        }

        if (delta.light) {
            tintSweeper()
        }
    }

    private fun refresh4() {
        val loading = sprite ?: error("Required value was null.")
        // The loaded sprite is hidden while the scene state is active.
        val isLoadMode = context.getSceneState().isActive()
        loading.setVisible(!isLoadMode)

        val wantAngel = context.getMomentDay().isAvailableFor(2)
        val newKind = if (wantAngel) "angel" else null

        if (activeKind != newKind) {
            activeKind = newKind
            val desired = if (newKind == "angel") {
                AngelLandscape("angel")
            } else {
                null
            }

            // The old angel part is disposed before the new one, or none, takes its place.
            if (angelPart !== desired) {
                angelPart?.dispose2()
                angelPart = desired
                desired?.let { addChild2(it) }
            }
        }

        // The sweeper is hidden while the angel is shown
        val sweeper = container.getChildByName("sweeper")
        // The sweeper hides while the scene state is active or any angel part is present.
        val hideSweeper = context.getSceneState().isActive() || angelPart != null
        sweeper.setVisible(!hideSweeper)
        // Stored for tintSweeper; a light update before the first refresh4 would throw on this
        // lateinit field.
        this.sweeper = sweeper

        tintSweeper()
    }

    private fun tintSweeper() {
        // A hidden sweeper is not retinted, but the base always is.
        if (sweeper.isVisible()) {
            tintObject(sweeper)
        }

        val base = container.getChildByNameOrNull("base")
        tintObject(base)
    }

    private fun tintObject(no: DisplayObject?) {
        var o = no
        // A container with a "snow" child gets that child tinted on its own, and the "ground" tint
        // moves to its "body" child.
        val snow = (o as? DisplayObjectContainer)?.getChildByNameOrNull("snow")
        if (snow != null) {
            val snowTransform = snow.requestColorTransform()
            context.updateColorTransform(snowTransform, 225f, "snow")
            snow.applyColorTransform()
            o = (o as DisplayObjectContainer).getChildByNameOrNull("body")
        }

        // Throws if the base, or a body under snow, is missing.
        val no = o!!
        val transform = no.requestColorTransform()
        context.updateColorTransform(transform, 225f, "ground")
        no.applyColorTransform()
    }

    private val changeListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            refresh4()
        }
    }
}
