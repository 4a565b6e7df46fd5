package app.core

import rs.lib.mp.pixi.SpriteTree

/** The application's shared resources, reached through AppCore.get(). */
class AppCore private constructor() {
    val resources = Resources()

    class Resources {
        val particles = Particles()
    }

    /** The particle sprites (e.g. "Heart"); spriteTree is null until the particle sprite tree is loaded. */
    class Particles {
        var spriteTree: SpriteTree? = null
    }

    companion object {
        private val instance = AppCore()

        fun get(): AppCore = instance
    }
}
