/*
 * Keeps the pig on the tractor: every idle call queues one random ski_tractor animation whose mix
 * duration is mixScale. That value is 1 unless setScale changed it, and a change affects only
 * commands queued after it.
 */
package app.raltenia

import animal.AnimalScript
import app.command.NamedAnimationCommand
import time.units.AnimationNames

class PigTractorSkiScript: AnimalScript("ScriptPigTractorSki") {
    private var mixScale = 1f

    override fun onIdle() {
        var name = tractorTracks.random()
        val command = NamedAnimationCommand(name)
        command.setMixDuration(mixScale)
        addCommand(command)
    }

    fun setScale(value: Float) {
        mixScale = value
    }

    companion object TractorSkiHolder {
        private val tractorTracks = AnimationNames.ArrayHelper.createSequence("ski_tractor/", 4, 1)
    }
}
