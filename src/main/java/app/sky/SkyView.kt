package app.sky

/** The sky drawn behind a landscape, by its model. */
class SkyView(private val model: SkyModel) {
    fun getModel(): SkyModel = model
}
