package dialog

/** Builds a native prompt: title, image, positive and negative buttons and a "remind me" check box. */
interface PromptBuilder {
    fun setTitle(text: String)

    fun setPositiveButton(text: String)

    fun setNegativeButton(text: String)

    /** Name of the image resource shown above the text. */
    fun setImageName(name: String)

    fun setCancelable(cancelable: Boolean)

    fun setRemindVisible(visible: Boolean)

    fun setOnPositive(action: () -> Unit)

    fun setOnNegative(action: () -> Unit)

    fun setOnCheckedChanged(action: () -> Unit)

    fun isRemindChecked(): Boolean

    fun show()
}
