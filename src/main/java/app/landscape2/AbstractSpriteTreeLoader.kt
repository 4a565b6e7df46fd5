/*
 * Manages a landscape part whose display node is built from a sprite tree loaded from disk.
 * updateAttachment compares shouldBeShown() with the last recorded state and acts only on a
 * change. Showing starts the load task, or reuses a finished one, and attaches the node once the
 * tree is available; hiding or onDetach removes it. Subclasses build the node and get hooks right
 * after attach and just before removal.
 */
package app.landscape2

import rs.core.task.RsTask
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask

abstract class AbstractSpriteTreeLoader(
    private val filePath: String, name: String, anchorName: String?
) : LandscapePart(name, anchorName) {
  protected var spriteNode: DisplayObjectContainer? = null
  /**
   * The cast assumes the preload task is the one createPreloadTask builds; it is null-typed until
   * that task provides a tree.
   */
  protected val spriteTree: SpriteTree?
    get() = (getPreloadTask() as SpriteTreeLoadTask).spriteTree

  var scale = 1f
  private var spriteAdded = false

  init {
    // The tree is loaded on demand through startLoad when the part first needs showing.
    setPreloadSkipped(true)
  }

  /**
   * A load that ends after the part was detached or hidden attaches nothing; cancelled or failed
   * loads are ignored.
   */
  private val loadListener = RsTask.OnFinishCallback { e ->
    if (e.task.isCancelled || e.task.error != null) return@OnFinishCallback
    if (isAttached && shouldBeShown()) {
      attachSprite()
    }
  }

  private fun requireSpriteTree(): SpriteTree = checkNotNull(spriteTree)

  private fun attachSprite() {
    require(spriteNode == null)
    require(shouldBeShown())
    val node = createNode(requireSpriteTree())
    spriteNode = node
    getContainer().addChild(node)
    onSpriteAttached()
  }

  private fun detachSprite() {
    val spriteNode = spriteNode ?: return
    // The hook runs while the node is still in its parent.
    onSpriteDetaching()
    checkNotNull(spriteNode.parent).removeChild(spriteNode)
    this.spriteNode = null
  }

  private fun startLoad() {
    // A task that was never started is started and attaches via loadListener; a running or failed
    // one is left alone; only a finished, error-free task attaches here immediately.
    val loadTask = this.requirePreloadTask()
    if (!loadTask.isStarted) {
      loadTask.start()
      return
    }
    if (loadTask.isRunning || loadTask.error != null) {
      return
    }
    attachSprite()
  }

  protected fun updateAttachment() {
    // spriteAdded holds the last requested visibility, so repeated calls with an unchanged
    // shouldBeShown() do nothing.
    val wasSpriteAdded = spriteAdded
    val v = shouldBeShown()
    if (wasSpriteAdded == v) return
    spriteAdded = v
    if (!v) {
      detachSprite()
      return
    }
    startLoad()
  }

  override fun onAttach() {
    updateAttachment()
  }

  override fun createPreloadTask(): RsTask {
    val loadTask = SpriteTreeDiskLoadTask(glContext, filePath, 4)
    loadTask.onFinishCallback = loadListener
    return loadTask
  }

  override fun onDetach() {
    if (spriteAdded) {
      // Resetting the flag lets the next onAttach re-evaluate and attach again.
      spriteAdded = false
      detachSprite()
    }
  }

  protected abstract fun createNode(spriteTree: SpriteTree): DisplayObjectContainer
  protected abstract fun shouldBeShown(): Boolean
  protected abstract fun onSpriteAttached()
  protected abstract fun onSpriteDetaching()
}
