/*
 * Shows the chick nest for the stork scene at a fixed world position, with a skin picked from the
 * landscape culture. onInitialized places it and sets the first skin. start() loads it
 * asynchronously, then activates it, runs NestIdleLife with the owning StorksPart and subscribes
 * to culture changes so the skin follows them. doDispose drops that subscription.
 */
package stork

import app.arena.ArenaActor
import id.CultureController
import geometry.Vector3

class ChicksNest(private val host: StorksPart) : ArenaActor(host.villageLandscape) {
    init {
        this.name = "chicks"
        this.isInteractive = false
        this.prefix = "storks"
        this.label = this.prefix
        this.slotNames = arrayOf("chicks.skel")
        this.flipMode = 2
        this.scale = 0.25f
    }

    override fun onLoaded() {
        this.spine.stateData.addEvent("feed", 30, "feed_start")
    }

    override fun onInitialized() {
        super.onInitialized()
        setWorldPosition(NEST_POSITION)
        updateNestAnimation()
    }

    protected override fun doDispose() {
        super.doDispose()
        // Unsubscribes the culture listener that start() added, but only while the nest is
        // visible.
        if (this.isVisible) {
            this.landscapeView.landscape.context.culture.onChange.remove(::onCultureChange)
        }
    }

    fun start() {
        loadAsync {
            this@ChicksNest.activate()
            this@ChicksNest.runScript(NestIdleLife(this@ChicksNest.host))
            this@ChicksNest.landscapeView.landscape.context.culture.onChange.add(::onCultureChange)
        }
    }

    // The nest look depends on the landscape culture
    private fun updateNestAnimation() {
        // A non-Western culture gives "nest_1" and a Western one gives "nest_2".
        skin = if (!this.landscapeView.landscape.context.culture.isWestern) "nest_1" else "nest_2"
    }

    private fun onCultureChange(cultureController: CultureController) {
        updateNestAnimation()
    }

    companion object {
        val NEST_POSITION = Vector3(-120.0f, -290.0f, 1218.0f)
    }
}
