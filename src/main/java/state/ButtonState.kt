package state

/** A button as a view model shows it: its text, whether it shows and whether it can be pressed. */
open class ButtonState(var enabled: Boolean = true, var text: String? = null) {
    var visible = true

    val isVisible: Boolean
        get() = visible

    /** The text, as screens that call it the title read it. */
    val title: String? get() = text
}
