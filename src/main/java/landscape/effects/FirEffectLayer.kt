/*
 * Wraps the three tree containers in Fir effects on attach, keeps their lighting current from the
 * context, and feeds them the valley wind speed through a change listener. Detach unsubscribes and
 * then disposes the trees, and visibility starts or stops their animation. The layer casts its
 * landscape to ValleyLandscape, so it only works inside that landscape.
 */
package landscape.effects

import app.landscape2.LandscapePart
import id.LandscapeContext
import scene.UpdateDelta
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.effect.fir.Fir
import color.ColorTransformUtils

class FirEffectLayer : LandscapePart("firs") {
    private lateinit var firs: ArrayList<Fir>
    private var baseColors: FloatArray = ColorTransformUtils.newColorArray()
    private var lightColors: FloatArray = ColorTransformUtils.newColorArray()
    private var snowColors: FloatArray = ColorTransformUtils.newColorArray()

    private val listener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateWindSpeed()
        }
    }

    /**
     * Refills the three reused color arrays, the light and snow ones with 50 and a key, then
     * passes them and the night flag to every fir.
     */
    private fun updateLight2() {
        LandscapeContext.updateColors(context2, baseColors)
        LandscapeContext.updateColors(context2, lightColors, 50f, "light")
        LandscapeContext.updateColors(context2, snowColors, 50f, "snow")
        val night = context2.weather.isNight()
        for (fir in firs) {
            fir.updateLight(baseColors, snowColors, lightColors, night)
        }
    }

    private fun updateWindSpeed() {
        val windModel = (requireLandscape() as ValleyLandscape).windModel
        firs.forEach {
            fir -> fir.windSpeedMs = windModel.speedMs
        }
    }

    override fun onAttach() {
        firs = ArrayList<Fir>()
        val isWinter = context2.info.season == "winter"
        for (treeName in treeNames) {
            val treeContainer = getContainer().getChildByName(treeName) as DisplayObjectContainer
            val fir = Fir(treeContainer, context2.stage.x, isWinter, context2.isNight())
            firs.add(fir)
            fir.setPlay(isPlaying)
        }
        // The firs must exist before subscribing because the callback iterates them; the call
        // after subscribing sets the starting speed.
        updateLight2()
        (requireLandscape() as ValleyLandscape).windModel.changeSignal.add(listener)
        updateWindSpeed()
    }

    override fun onDetach() {
        (requireLandscape() as ValleyLandscape).windModel.changeSignal.remove(listener)
        for (fir in firs) {
            fir.dispose()
        }
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Colors are recomputed only when one of the three flags is set.
        if (!(delta.a || delta.d || delta.c)) {
            return
        }
        updateLight2()
    }

    protected override fun onSetVisible(value: Boolean) {
        for (fir in firs) {
            fir.setPlay(value)
        }
    }

    companion object {
        private val treeNames = arrayOf("treeSmall", "treeMedium", "treeBig")
    }
}
