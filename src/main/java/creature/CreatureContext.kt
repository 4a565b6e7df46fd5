package creature

import app.landscape2.Landscape
import app.landscape2.LandscapeView
import app.slot.ArmatureLibrary
import rs.lib.mp.pixi.RenderStage

/** What a landscape's creatures live in: its view, the landscape, the stage and the armature libraries they are built from. */
open class CreatureContext {
    private var view: LandscapeView? = null
    private var owner: Landscape? = null
    private var renderStage: RenderStage? = null

    val landscapeView: LandscapeView get() = checkNotNull(view)
    val landscape: Landscape get() = checkNotNull(owner)
    val stage: RenderStage get() = checkNotNull(renderStage)
    val armatureLibrary = ArmatureLibrary()
    val armatureFactory: ArmatureLibrary get() = armatureLibrary

    fun setLandscapeView(value: LandscapeView) {
        view = value
    }

    fun setLandscape(value: Landscape) {
        owner = value
    }

    fun setStage(value: RenderStage) {
        renderStage = value
    }
}
