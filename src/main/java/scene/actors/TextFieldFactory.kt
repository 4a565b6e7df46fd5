package scene.actors

import font.AndroidLabelText

object TextFieldFactory {
    /**
     * Both return AndroidLabelText; createDefault passes no font manager.
     */
    fun create(fontManager: FontManager, fontStyle: ControlPlacement): LabelText {
        return AndroidLabelText(fontManager, fontStyle)
    }

    fun createDefault(fontStyle: ControlPlacement): LabelText {
        return AndroidLabelText(fontStyle)
    }
}
