package dialog

import android.app.Activity
import android.app.AlertDialog
import android.widget.CheckBox
import i18n.Localizer
import rs.lib.mp.ui.AndroidDialog
import rs.lib.mp.ui.DialogButton
import yo.lib.mp.model.ui.AndroidImages

/** The window's guide dialogs and prompts on Android: alert dialogs over the activity. */
class AndroidDialogs(private val activity: Activity) : Dialogs {
    override fun createGuideDialog(): GuideDialog = AndroidGuideDialog(activity)

    override fun createPromptBuilder(): PromptBuilder = AndroidPromptBuilder(activity)
}

/** A guide's dialog: title, text and its button; the accept action runs on the button, the close action whenever it closes. */
private class AndroidGuideDialog(private val activity: Activity) : GuideDialog {
    private var title = ""
    private var text = ""
    private var buttonText = ""
    private var onClose: () -> Unit = {}
    private var onAccept: () -> Unit = {}
    private var accepted = false

    override fun setTitle(text: String) {
        title = text
    }

    override fun setText(text: String) {
        this.text = text
    }

    override fun setButtonText(text: String) {
        buttonText = text
    }

    /** The dialog's id; an alert shows nothing of it. */
    override fun setId(id: String) {
    }

    override fun setOnCloseAction(action: () -> Unit) {
        onClose = action
    }

    override fun setOnAcceptAction(action: () -> Unit) {
        onAccept = action
    }

    override fun isAccepted(): Boolean = accepted

    /** Shown as the program's own alert (AndroidDialog). */
    override fun show() {
        val dialog = AndroidDialog(activity)
        dialog.setTitle(title)
        dialog.setMessage(text)
        dialog.addButton(DialogButton(buttonText) {
            accepted = true
            onAccept()
        })
        dialog.setCallback(onClose)
        dialog.show()
    }
}

/** A prompt: title, the named picture as its icon, a "Remind me" check box and two buttons. */
private class AndroidPromptBuilder(private val activity: Activity) : PromptBuilder {
    private val builder = AlertDialog.Builder(activity)
    private val remind = CheckBox(activity)
    private var onPositive: () -> Unit = {}
    private var onNegative: () -> Unit = {}

    init {
        remind.text = Localizer.translate("Remind me")
    }

    override fun setTitle(text: String) {
        builder.setTitle(text)
    }

    override fun setPositiveButton(text: String) {
        builder.setPositiveButton(text) { _, _ -> onPositive() }
    }

    override fun setNegativeButton(text: String) {
        builder.setNegativeButton(text) { _, _ -> onNegative() }
    }

    override fun setImageName(name: String) {
        val id = AndroidImages.get(name)
        if (id != 0) builder.setIcon(id)
    }

    override fun setCancelable(cancelable: Boolean) {
        builder.setCancelable(cancelable)
    }

    override fun setRemindVisible(visible: Boolean) {
        val view: android.view.View? = if (visible) remind else null
        builder.setView(view)
    }

    override fun setOnPositive(action: () -> Unit) {
        onPositive = action
    }

    override fun setOnNegative(action: () -> Unit) {
        onNegative = action
    }

    override fun setOnCheckedChanged(action: () -> Unit) {
        remind.setOnCheckedChangeListener { _, _ -> action() }
    }

    override fun isRemindChecked(): Boolean = remind.isChecked

    override fun show() {
        builder.show()
    }
}
