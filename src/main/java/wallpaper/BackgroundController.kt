/*
 * Creates and keeps a non-interactive background sprite drawn with the model's renderer.
 * getBackground returns null until createBackground runs, and each later call replaces the kept
 * sprite.
 */
package wallpaper

import app.weather.info.BackgroundSprite
import model.GlModel

class BackgroundController(private val model: GlModel) {
    private var background: BackgroundSprite? = null

    fun createBackground(): BackgroundSprite {
        val background = BackgroundSprite(model.getRenderer())
        background.setName("background")
        background.isCaching = true
        background.setInteractive(false)
        background.setCacheable(false)
        this.background = background
        return background
    }

    fun getBackground(): BackgroundSprite? {
        return background
    }
}
