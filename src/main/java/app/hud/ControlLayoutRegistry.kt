/*
 * Maps style names to handlers that configure controls, and holds the font placements for the
 * current screen layout. register files a handler under a style name, optionally under a control
 * name as well. dispatchHandler, called from Control.init, prefers the handler for the control's
 * name, falls back to the style's default, and does nothing when the control has no style name or
 * no match. clear drops every handler and then calls the subclass's reset.
 */
package app.hud

import scene.actors.ControlPlacement

abstract class ControlLayoutRegistry (screenLayout: DeviceType) {
    /**
     * Being lateinit, reading any of these before a subclass assigns it throws.
     */
    lateinit var smallFontStyle: ControlPlacement
    lateinit var mediumFontStyle: ControlPlacement
    lateinit var largeFontStyle: ControlPlacement
    lateinit var ampmFontStyle: ControlPlacement
    lateinit var smallTimeFontStyle: ControlPlacement
    lateinit var hugeFontStyle: ControlPlacement

    /** The font style of plain labels. */
    val defaultFontStyle: ControlPlacement
        get() = mediumFontStyle

    /**
     * onLayoutChanged runs only when the value actually changes.
     */
    var screenLayout = screenLayout
        set (value) {
            if (field == value) return
            field = value
            onLayoutChanged()
        }

    private var handlers = HashMap<String, HandlerEntry>()

    protected open fun onLayoutChanged() {
    }

    protected abstract fun reset ()

    /**
     * Registering again for the same style and control name replaces the earlier handler; a null
     * controlName sets the style's fallback handler instead.
     */
    fun register(handler: ControlHandler, className: String, controlName: String? = null) {
        var entry = handlers[className]
        if (entry == null) {
            entry = HandlerEntry()
            handlers[className] = entry
        }
        if (controlName != null) {
            var map = entry.handlersByName
            if (map == null) {
                map = HashMap()
                entry.handlersByName = map
            }
            map[controlName] = handler
        }
        else {
            entry.handler = handler
        }

    }

    fun clear () {
        handlers.clear()
        reset()
    }

    /**
     * Example: with handlers for style "clock" under name "big" and as fallback, a control named
     * "big" gets the named handler and any other name, or none, gets the fallback.
     */
    fun dispatchHandler (control: Control) {
        val styleName = control.styleName
        styleName ?: return
        var handler: ControlHandler? = null
        var entry = handlers[styleName]
        if (entry != null) {
            val name = control.name
            if (name != null) {
                val map = entry.handlersByName
                if (map != null) {
                    handler = map[name]
                }
            }
            if (handler == null) {
                handler = entry.handler
            }
        }
        handler?.handle(control)
    }

    /**
     * handlersByName stays null until the first named registration for the style.
     */
    private inner class HandlerEntry {
        var handler: ControlHandler? = null
        var handlersByName: HashMap<String, ControlHandler>? = null
    }

    abstract class ControlHandler {
        abstract fun handle (control: Control)
    }

    /**
     * The JvmName renames keep these functions from clashing with the JVM accessors generated for
     * the lateinit properties.
     */
    @JvmName("assignSmallFontStyle") fun setSmallFontStyle(value: ControlPlacement) { smallFontStyle = value }

    @JvmName("assignMediumFontStyle") fun setMediumFontStyle(value: ControlPlacement) { mediumFontStyle = value }

    @JvmName("smallFontStyleValue") fun getSmallFontStyle(): ControlPlacement = smallFontStyle

    @JvmName("mediumFontStyleValue") fun getMediumFontStyle(): ControlPlacement = mediumFontStyle
}
