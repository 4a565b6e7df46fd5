/*
 * Base for composite tasks that produce a SpriteTree drawer; disposing the task disposes and
 * clears that drawer first.
 */
package rs.lib.mp.pixi

import rs.core.task.CompositeTask

abstract class RendererTask(@JvmField protected var renderer: GlRenderStage): CompositeTask() {

    @JvmField
    var drawer: SpriteTree? = null

    var useCache = false

    fun requireDrawer(): SpriteTree = checkNotNull(drawer)

    override fun doDispose() {
        drawer?.dispose()
        drawer = null
        super.doDispose()
    }
}
