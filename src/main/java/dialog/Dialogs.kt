package dialog

/** The window's factory of native guide dialogs and prompts. */
interface Dialogs {
    fun createGuideDialog(): GuideDialog

    fun createPromptBuilder(): PromptBuilder
}
