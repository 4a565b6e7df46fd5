package runaway

import app.landscape2.LandscapePart
import rs.core.task.RsTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import sound.SoundManager

/**
 * The airport's sky: loads the planes' sprite tree (the landscape's "planes" picture) before it
 * attaches; its runway parts hold the planes, whose actors fly in this part's container.
 */
class PlanesPart(path: String) : LandscapePart(path) {
    var spriteTree: SpriteTree? = null
        private set

    val soundManager: SoundManager?
        get() = context.soundManager

    override fun createPreloadTask(): RsTask = SpriteTreeDiskLoadTask(context.engine, landscape.assetsUrl + "/planes", 4)

    override fun onPreloaded(task: RsTask) {
        spriteTree = (task as SpriteTreeDiskLoadTask).drawer
    }

    override fun onDispose() {
        spriteTree?.dispose()
        spriteTree = null
    }
}
