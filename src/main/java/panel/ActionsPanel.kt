package panel

/**
 * The native panel of an action guide: a label, a title and subtitle, one button and a close
 * control, with a check box; the host window's UI builds it (WindowController.createPanel()).
 */
interface ActionsPanel {
    /** Checked state of the panel's check box ("Don't show again"). */
    val isChecked: Boolean

    fun setStyle(style: String?)

    fun setLabel(text: String)

    fun setTitle(text: String)

    fun setSubtitle(text: String?)

    fun setButtonText(text: String)

    /** The id the panel is known by in analytics. */
    fun setId(id: String)

    /** The picture shown on the panel: its address and the language it is in. */
    fun setLink(url: String, lang: String)

    /** Called once the user has closed the panel (the offer was made), before the close action. */
    fun setOnOffer(action: () -> Unit)

    fun setOnAccept(action: () -> Unit)

    fun setOnClose(action: () -> Unit)

    fun show()

    fun hide()
}
