/*
 * Limits how many particles stay on screen and colours their containers. Each added particle joins
 * a live list. Past maxParticleCount, the oldest moves to a faded list, and a ticker listener
 * lowers its alpha every frame until it reaches zero and is removed from its parent. Containers
 * are tinted from their pseudoZ and retinted whenever the context reports a visual or colour
 * change. dispose must be called to drop the context and ticker subscriptions.
 */
package app.landscape2

import color.ColorTransformUtils
import rs.core.event.DataEvent
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.UpdateDelta

class ParticleFader(
    private val landscapeView: LandscapeView
) {
    companion object

    /**
     * True while frameListener is subscribed to the ticker, which prevents adding it twice.
     */
    private var fadeScheduled = false

    var fadeSpeed: Float = 0.001f
        private set

    private var maxParticleCount: Int = 50
    private val colorTransform: FloatArray =
        ColorTransformUtils.createColorTransform()

    private var containers: ArrayList<DisplayObjectContainer> = ArrayList<DisplayObjectContainer>()

    private var particles: ArrayList<DisplayObject> = ArrayList<DisplayObject>()

    private var fadedParticles: ArrayList<DisplayObject> = ArrayList<DisplayObject>()

    private val particleListener: EventListener<DataEvent>

    private val frameListener: EventListener<Long>

    init {
        particleListener = object : EventListener<DataEvent> {
            override fun onEvent(value: DataEvent) {
                val d: UpdateDelta = value.data as UpdateDelta
                if (!d.visualChanged && !d.colorChanged) {
                    return
                }
                refreshColors()
            }
        }
        landscapeView.context.onChange.add(particleListener)
        frameListener = object : EventListener<Long> {
            override fun onEvent(value: Long) {
                // The alpha step scales with the ticker's frameFactor. With fadeSpeed 0.001 and a
                // frameFactor of 1, a fully opaque particle needs 1000 ticks to vanish.
                val frameFactor: Float = landscapeView.context.renderStage.ticker.frameFactor
                var i = 0
                var size: Int = fadedParticles.size
                while (i < size) {
                    val p: DisplayObject = fadedParticles[i]
                    var alpha = p.alpha - fadeSpeed * frameFactor
                    if (alpha <= 0.0f) {
                        fadedParticles.removeAt(i)
                        val parent: DisplayObjectContainer? = p.parent
                        if (parent != null) {
                            parent.removeChild(p)
                            // An emptied container is removed from its own parent and from
                            // containers only when its name is "particleContainer".
                            if (parent.children.size == 0 && parent.name === "particleContainer") {
                                val index: Int = containers.indexOf(parent)
                                if (index == -1) {
                                    severe("container not found")
                                }
                                checkNotNull(parent.parent).removeChild(parent)
                                containers.removeAt(index)
                            }
                        }
                        // Stepping i and size back keeps the loop on the element that shifted into
                        // this slot after removeAt.
                        i--
                        size--
                        alpha = 0.0f
                    }
                    p.alpha = alpha
                    i++
                }
                // Unsubscribes once nothing is fading; clearing fadeScheduled lets addParticle
                // subscribe again.
                if (fadedParticles.size == 0) {
                    landscapeView.context.renderStage.ticker.tickEvent.remove(this)
                    fadeScheduled = false
                }
            }
        }
    }

    private fun applyColor(dob: DisplayObject) {
        // The tint strength is the pseudoZ divided by the overlay effect's scale.
        val s: Float = dob.pseudoZ / landscapeView.overlayEffect.scale
        landscapeView.context.applyColorTransform(colorTransform, s)
        dob.setColorTransform(colorTransform)
    }

    private fun refreshColors() {
        val size: Int = containers.size
        for (i in 0 until size) {
            applyColor(containers.get(i))
        }
    }

    fun addParticle(dob: DisplayObject) {
        particles.add(dob)
        val parent: DisplayObjectContainer = checkNotNull(dob.parent)
        // Each container is tinted once when first seen; later tints come from refreshColors.
        if (containers.indexOf(parent) == -1) {
            containers.add(parent)
            applyColor(parent)
        }
        // Example: with the cap of 50, the 51st particle pushes the first one into fading.
        if (particles.size > maxParticleCount) {
            fadedParticles.add(particles.removeAt(0))
            if (!fadeScheduled) {
                landscapeView.context.renderStage.ticker.tickEvent.add(frameListener)
                fadeScheduled = true
            }
        }
    }

    /**
     * Removes the particles themselves from their parents; containers keep their entries in
     * containers.
     */
    fun clearParticles() {
        val size: Int = particles.size
        for (i in 0 until size) {
            val p: DisplayObject = particles.get(i)
            val parent: DisplayObjectContainer? = p.parent
            if (parent != null) {
                parent.removeChild(p)
                severe("particle, removed, p=" + p.name)
            } else {
                severe("particle, no parent, p=" + p.name)
            }
        }
        particles.clear()
        val size2: Int = fadedParticles.size
        for (i2 in 0 until size2) {
            val p2: DisplayObject = fadedParticles.get(i2)
            val parent2: DisplayObjectContainer? = p2.parent
            parent2?.removeChild(p2)
        }
        fadedParticles.clear()
    }

    fun dispose() {
        landscapeView.context.onChange.remove(particleListener)
        // The ticker listener is removed only if it is subscribed, and clearing the flag keeps a
        // later addParticle able to subscribe again.
        if (fadeScheduled) {
            landscapeView.context.renderStage.ticker.tickEvent.remove(frameListener)
            fadeScheduled = false
        }
        clearParticles()
    }
}
