/*
 * Attaches a pointed tooltip to a landscape button as a guide and removes it when the button or
 * the screen is tapped. show makes this guide the button's topBar, closing any earlier one, and
 * swaps the button's tap action for showAction. It then creates the tooltip and subscribes to
 * after-layout, pointer and resize events. Both close and the button tap end in dismiss. dismiss
 * restores the default tap action, disposes the tooltip, unregisters those listeners and
 * dispatches a ButtonGuideEvent with CLOSE or BUTTON_PRESSED. setLabelText must be called before
 * show, which reads the lateinit labelText.
 */
package app.header

import app.hud.DeviceType
import app.screen2.LandscapeButton
import app.screen2.LandscapeHudView
import geometry.Point2
import geometry.Rect2
import i18n.Localizer
import rs.core.event.BooleanSignal
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.ui.Tooltip

class TooltipGuide(private val button: LandscapeButton, private val onTap: (() -> Unit)?) {
    @JvmField
    var events = BooleanSignal()
    @JvmField
    var dismissMode = DISMISS_MODE_TAP
    /**
     * Assigned in show; calling close before show touches it uninitialized and throws.
     */
    private lateinit var tooltip: Tooltip
    /**
     * True while stageListener is registered on the stage dispatcher, so it is removed only once.
     */
    private var shown = false
    private lateinit var labelText: String
    private val ownerStage: LandscapeHudView
        get() = button.screenController

    private val tooltipTapListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            // Runs when the tooltip is disposed, and calls close only while displayState is 2.
            if (tooltip.displayState == 2) {
                close()
            }
        }
    }
    private val stageListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // Taps on the guided button itself are left to showAction.
            if ((value as PointerEvent).target != button) {
                val stage = ownerStage.requireStage()
                // The listener unregisters itself first, so a later dismiss sees shown false and
                // skips the removal.
                if (shown) {
                    stage.eventDispatcher.getDispatcher().remove(this)
                    shown = false
                }
                when (dismissMode) {
                    DISMISS_MODE_TAP -> close()

                    // Hidden, not dismissed: the layout and position listeners stay registered, no
                    // event is sent, and a later resize can show it again.
                    DISMISS_MODE_DIALOGS -> tooltip.isVisible = false

                    else -> throw RuntimeException("Unexpected action")
                }
            }
        }
    }

    private val layoutListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            // Visible when the stage reports isVisible3 or the layout is not a phone; when hidden
            // it is not repositioned.
            val visible = tooltip.requireStage().isVisible3() ||
                    button.screenController.rootView.screenLayout != DeviceType.PHONE
            tooltip.isVisible = visible
            if (!visible) {
                return
            }
            val anchor = anchorRect
            tooltip.positionRelativeTo(anchor)
        }
    }

    private val positionListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val anchor = anchorRect
            tooltip.positionRelativeTo(anchor)
        }
    }

    /**
     * Runs onTap if given, else the button's default action, then dismisses with BUTTON_PRESSED.
     */
    private val showAction: () -> Unit = {
        if (onTap != null) {
            onTap.invoke()
        } else {
            button.defaultTapAction.invoke()
        }
        dismiss(ButtonGuideEvent.BUTTON_PRESSED)
    }

    fun close() {
        dismiss(ButtonGuideEvent.CLOSE)
    }

    fun setLabelText(text: String) {
        labelText = text
    }

    fun show() {
        // Only one guide per button: the earlier guide is closed, which dispatches its CLOSE
        // event.
        button.topBar?.close()
        button.topBar = this
        button.tapAction = showAction
        button.onGuideStart()
        ownerStage.onAfterLayout.add(positionListener)

        val parent = ownerStage
        val stage = parent.requireStage()
        val dpr = stage.touchSystem.scale
        val tooltip = Tooltip("pointed")
        tooltip.disposeSignal.addOnce(tooltipTapListener)
        // Width limit scales with the touch scale, e.g. 600 at scale 2.
        tooltip.maxWidth = 300 * dpr
        tooltip.setText(Localizer.translate(labelText))
        this.tooltip = tooltip
        parent.addChild(tooltip)
        val anchorRect = anchorRect
        tooltip.positionRelativeTo(anchorRect)
        // The same visibility test as layoutListener decides between animating in and a plain
        // refresh.
        if (stage.isVisible3() || button.screenController.rootView.screenLayout != DeviceType.PHONE) {
            tooltip.showAnimated()
        } else {
            tooltip.refreshTooltip()
        }
        shown = true
        stage.eventDispatcher.getDispatcher().add(stageListener)
        stage.resizeEvents.add(layoutListener)
    }

    /**
     * The button's local origin is mapped to global coordinates. A rect lying wholly left of or
     * above 0 is moved so its far edge sits at 0, e.g. x -150 with width 40 becomes -40.
     */
    private val anchorRect: Rect2
        get() {
            val anchor = button
            val pt = Point2()
            anchor.localToGlobal(pt, pt)
            val result = Rect2(pt.values[0], pt.values[1], anchor.width, anchor.height)

            if (result.x + result.width < 0) {
                result.x = 0 - result.width
            }
            if (result.y + result.height < 0) {
                result.y = 0 - result.height
            }

            return result
        }

    /**
     * The tap action is restored and the tooltip disposed before the event fires, so event
     * listeners see the button back in its default state.
     */
    private fun dismiss(action: Int) {
        button.tapAction = button.defaultTapAction
        button.onGuideEnd()
        tooltip.dispose()

        if (shown) {
            ownerStage.requireStage().eventDispatcher.getDispatcher().remove(stageListener)
            shown = false
        }

        ownerStage.onAfterLayout.remove(positionListener)

        ownerStage.requireStage().resizeEvents.remove(layoutListener)

        button.topBar = null
        events.dispatch(ButtonGuideEvent(this, action))
    }

    /**
     * Carries the guide that ended and why, as CLOSE or BUTTON_PRESSED.
     */
    class ButtonGuideEvent(val controller: TooltipGuide, val action: Int) :
        Event("buttonGuide") {

        companion object {
            const val CLOSE: Int = 1
            const val BUTTON_PRESSED: Int = 2
        }
    }

    companion object {
        /**
         * Chooses what a tap outside the button does in stageListener; any other value throws
         * there.
         */
        const val DISMISS_MODE_TAP: Int = 1
        const val DISMISS_MODE_DIALOGS: Int = 2
    }
}
