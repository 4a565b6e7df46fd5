package scene.actors

import font.AndroidLabelText

object TextFieldFactory {
    /**
     * Both return AndroidLabelText; the one without a font manager leaves the choice to AndroidLabelText.
     */
    fun create(fontManager: FontManager, fontStyle: ControlPlacement): LabelText {
        return AndroidLabelText(fontManager, fontStyle)
    }

    fun create(fontStyle: ControlPlacement): LabelText {
        return AndroidLabelText(fontStyle)
    }
}
