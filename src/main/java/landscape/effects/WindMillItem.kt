package landscape.effects

import app.season.landscape.SeasonalLandscapePart

/** The valley's windmill: its "blades" turn with the wind while the landscape plays. */
class WindMillItem(path: String, distance: Float) : SeasonalLandscapePart(path, distance) {
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    override fun onAttach() {
        super.onAttach()
        context.engine.clock.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(tickListener)
        super.onDetach()
    }

    /** A turn in 20 s at 1 m/s, faster with the wind; still when the wind is unknown or the landscape is paused. */
    private fun tick(dt: Long) {
        if (!isPlaying()) return
        val speed = (landscape as ValleyLandscape).windModel.getSpeed()
        if (speed.isNaN()) return
        val blades = getContainer().getChildByNameOrNull("blades") ?: return
        blades.rotation += (speed * 2f * Math.PI.toFloat() / 20f) * dt / 1000f
    }
}
