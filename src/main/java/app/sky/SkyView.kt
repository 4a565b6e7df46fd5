package app.sky

import sky.Sky
import weather2.WeatherStage

/** The sky drawn behind a landscape, by its model: [sky] is its display, made on first use. */
class SkyView(private val model: SkyModel) {
    private var display: Sky? = null

    fun getModel(): SkyModel = model

    val sky: Sky
        get() = display ?: Sky(model, checkNotNull(WeatherStage.instance.textureRepo.skyAtlasTask.atlas)).also { display = it }

    fun dispose() {
        display?.dispose()
        display = null
        model.dispose()
    }
}
