/*
 * Keeps an ordered list of child display objects and pushes the container's state down to them.
 * Attaching a child first detaches it from any old parent, then invalidates the child's world
 * alpha, clip rect, transform and visibility, recomputes its enabled state and color transform,
 * and gives it the stage root. Invalidations, color transforms, stage roots and frame updates are
 * passed on recursively through the children. Hit tests fall through to the visible children
 * unless the container wants the hit test itself. An optional red outline child mirrors the hit
 * rect when the flag or the debug flag is on.
 */
package rs.lib.mp.pixi

import color.ColorTransformUtils
import debug.DebugFlags
import time.units.AnimationNames

open class DisplayObjectContainer : DisplayObject() {
    private var isReported = false

    init {
        // The container itself is marked non-renderable; what it shows comes from its children.
        isRenderable = false
    }

    /**
     * If true hit rect will be painted either if debug flag set or not.
     */
    private var showHitRectValue = false
    /**
     * The setter returns early when the value is unchanged, so the outline is only rebuilt when
     * the flag actually flips.
     */
    var showHitRect: Boolean
        get() { return showHitRectValue }
        set(value) {
            if (showHitRectValue == value) return
            showHitRectValue = value
            updateHitRectQuad()
        }

    /**
     * Adds or removes the outline child so that it exists only while there is a hit rect and
     * either showHitRect or the debug flag is on, then copies the rect's position and size onto
     * it. For example, with a hit rect set and both flags false, show is false, so an existing
     * outline is removed and hitRectQuad becomes null.
     */
    private fun updateHitRectQuad() {
        val hitRect = this.hitRect
        val show = hitRect != null && (showHitRect || DebugFlags.isDebug)
        if (show != (hitRectQuad != null)) {
            if (show) {
                val quad = RectOutline()
                quad.color = 0xFF0000
                // The outline is an ordinary child, so it is also in children and is disposed
                // along with them.
                addChild(quad)
                hitRectQuad = quad
            } else {
                removeChild(checkNotNull(hitRectQuad))
                hitRectQuad = null
            }
        }
        if (show) {
            val quad = checkNotNull(hitRectQuad)
            val r = checkNotNull(this.hitRect)
            quad.name = "hitRect"
            quad.x = r.x
            quad.y = r.y
            quad.width = r.width
            quad.height = r.height
        }
    }

    /**
     * The outline child now shown, or null; updateHitRectQuad keeps it in step with children.
     */
    var hitRectQuad: RectOutline? = null

    override fun doAfterHitRectChange() {
        super.doAfterHitRectChange()
        updateHitRectQuad()
    }

    val children = ArrayList<DisplayObject>()
    /**
     * Reused buffer that holds a snapshot of children during frameUpdate.
     */
    val childrenTemp = ArrayList<DisplayObject>()

    override var compositeColorTransform: FloatArray?
        get() {
            // The composite is recomputed lazily, on the first read after
            // invalidateColorTransform.
            if (isColorTransformInvalid) {
                updateColorTransform()
            }
            return lastColorTransform
        }
        protected set(value) {
            // The setter updates both the base value and the cached result that the getter
            // returns.
            super.compositeColorTransform = value
            lastColorTransform = value
        }

    override fun beforeDispose() {
        doBeforeChildrenDispose()
        // Disposes from the end of the list; the loop relies on each child's dispose removing that
        // child from this list, or it would never end.
        while (!children.isEmpty()) {
            children.last().dispose()
        }
        super.beforeDispose()
    }


    fun queryChildren(regex: Regex): List<DisplayObject> {
        val names = ArrayList<DisplayObject>()
        val n = children.size
        var i = 0
        while (i < n) {
            val child = children[i]
            val name = child.name
            if (name != null && regex.matches(name)) {
                names.add(child)
            }
            ++i
        }
        return names
    }

    override fun globalHitTest(stageX: Float, stageY: Float): Boolean {
        // When the container wants the hit test, only the base test decides and the children are
        // not checked; otherwise the result is true for the first visible child, in list order,
        // that reports a hit.
        if (wantHitTest()) return super.globalHitTest(stageX, stageY)
        val n = children.size
        for (i in 0..n - 1) {
            val child = getChildAt(i)
            if (child.isVisible && child.globalHitTest(stageX, stageY)) return true
        }
        return false
    }

    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)
        threadController.checkThread()
        childrenTemp.clear()
        // Iterates over a copy, so children added or removed by a child's frameUpdate do not shift
        // the indices of this loop.
        childrenTemp.addAll(children)
        var n = childrenTemp.size
        for (i in 0..n - 1) {
            val child = childrenTemp[i]
            child.frameUpdate(time)
        }
    }

    override fun dragged() {
        val n = children.size
        for (i in 0..n - 1) {
            val child = children[i]
            child.dragged()
        }
        super.dragged()
    }

    /**
     * Appends at the end. If the child already belongs to this container, it is removed first and
     * then added again at the end.
     */
    open fun addChild(child: DisplayObject) {
        if (!isReported) {
            isReported = true
        }

        val parent = child.parent
        if (parent != null) parent.removeChild(child)

        child.parent = this

        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        // force=true pushes the invalidation through even if the child is already marked invalid.
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()

        child.stageRoot = stage

        children.add(child)

        // afterAdded runs last, once the child is in the list and its parent and stage root are
        // set.
        child.afterAdded()
    }

    fun getChildAt(i: Int): DisplayObject {
        val child = children[i]

        return child
    }

    fun getChildByName(name: String): DisplayObject {
        val child = getChildByNameOrNull(name)
        if (child == null) throw IllegalStateException("$name missing")

        return child
    }

    fun getChildByNameOrNull(name: String): DisplayObject? {
        // Compares name hashes from AnimationNames.hash, not strings, and returns the first match
        // in list order.
        val hash = AnimationNames.hash(name)
        val n = children.size
        for (i in 0..n - 1) {
            val child = children[i]
            if (child.nameHash == hash) return child
        }

        return null
    }

    /**
     * Depth-first search: each child is checked, then its own subtree, then the next child. A
     * match deep inside an earlier child therefore wins over a later direct child.
     */
    fun getChildByNameOrNullRecursive(name: String): DisplayObject? {
        val hash = AnimationNames.hash(name)
        val n = children.size
        for (i in 0..n - 1) {
            val child = children[i]
            if (child.nameHash == hash) {
                return child
            }

            if (child is DisplayObjectContainer) {
                val result = child.getChildByNameOrNullRecursive(name)
                if (result != null) return result
            }
        }

        return null
    }

    /**
     * Unlike the lookups above, this compares the name strings directly; it returns -1 when no
     * child matches.
     */
    fun getChildIndexByName(name: String): Int {
        val n = children.size
        for (i in 0..n - 1) {
            val child = children[i]
            if (child.name == name) return i
        }
        return -1
    }

    fun hasChild(name: String, isRecursive: Boolean = false): Boolean {
        val child = if (isRecursive) getChildByNameOrNullRecursive(name) else getChildByNameOrNull(name)
        return child != null
    }

    fun hasChild(child: DisplayObject) = children.contains(child)

    /**
     * Throws if the child is not in this list. The parent and stage root are cleared before the
     * child leaves the list, and afterRemoved runs last.
     */
    open fun removeChild(child: DisplayObject) {
        threadController.checkThread()

        val i = children.indexOf(child)
        if (i == -1) throw IllegalStateException("child not found, child=${child}, child.name=${child.name} this.name=${name}")
        child.parent = null

        if (child.stageRoot != null) {
            child.stageRoot = null
        }

        children.removeAt(i)

        child.afterRemoved()
    }

    private var lastColorTransform: FloatArray? = null

    override var stageRoot: RenderStage?
        get() = super.stageRoot
        set(root) {
        super.stageRoot = root

        // a child may get disposed while the stage root is set, which removes it from the list
        var n = children.size
        // Example: with n=3 and the child at index 1 disposed, i drops to 0 and n to 2, and i++
        // brings i back to 1, which now holds the former third child.
        var i = 0
        while (i < n) {
            val child = children[i]
            child.stageRoot = root

            if (child.isDisposed) {
                i--
                n--
            }
            i++
        }


        if (root != null) {
            // The hook runs only when the container joins a stage, after every child has received
            // the root.
            doAfterChildrenAdded()
        }
    }

    /**
     * Unlike the world invalidations below, there is no early return here: the whole subtree is
     * always marked.
     */
    override fun invalidateColorTransform() {
        val n = children.size
        for (i in 0..n - 1) {
            children[i].invalidateColorTransform()
        }
        isColorTransformInvalid = true
    }

    /**
     * Combines the parent's composite with this node's own transform. With no parent composite,
     * the own transform (which may be null) is used. With no own transform, the parent's array is
     * used as is. With both, they are concatenated into this node's composite array, which is
     * created only once. Children then reapply their transforms against the new result.
     */
    override fun updateColorTransform() {
        val colorTransform = parent?.compositeColorTransform
        if (colorTransform == null) {
            lastColorTransform = this.colorTransform
        } else {
            if (this.colorTransform == null) {
                lastColorTransform = colorTransform
            } else {
                if (super.compositeColorTransform == null) {
                    this.compositeColorTransform = ColorTransformUtils.create()
                }
                ColorTransformUtils.concat(this.colorTransform!!, colorTransform, super.compositeColorTransform!!)
                lastColorTransform = super.compositeColorTransform
            }
        }
        isColorTransformInvalid = false

        val n = children.size
        for (i in 0..n - 1) {
            children[i].applyColorTransform()
        }
    }

    override fun invalidateWorldAlpha() {
        // Early return: if this node is already invalid, its subtree is taken to be invalid as
        // well, so repeated calls stop at the first invalid node.
        if (isWorldAlphaInvalid) return
        super.invalidateWorldAlpha()
        val n = children.size
        for (i in 0..n - 1) {
            children[i].invalidateWorldAlpha()
        }
    }

    override fun invalidateWorldVisible() {
        if (isWorldVisibleInvalid) return
        super.invalidateWorldVisible()
        val n = children.size
        for (i in 0..n - 1) {
            children[i].invalidateWorldVisible()
        }
    }

    /**
     * No early return here: the enabled state is recomputed for the whole subtree on every call.
     */
    override fun updateWorldEnabled() {
        super.updateWorldEnabled()
        val n = children.size
        for (i in 0..n - 1) {
            children[i].updateWorldEnabled()
        }
    }

    override fun invalidateWorldTransform(force: Boolean) {
        // Without force, an already invalid node stops the descent; force always walks the full
        // subtree.
        if (!force && isWorldTransformInvalid) return
        super.invalidateWorldTransform(force)
        val n = children.size
        for (i in 0..n - 1) {
            children[i].invalidateWorldTransform(force)
        }
    }

    override fun invalidateWorldClipRect() {
        if (isWorldClipRectInvalid) return
        super.invalidateWorldClipRect()
        val n = children.size
        for (i in 0..n - 1) {
            children[i].invalidateWorldClipRect()
        }
    }

    /**
     * i may be from -1 to the child count; -1 means append. When the child is already here, the
     * list shrinks by one before reinserting. For example, with [a,b,c], addChildAt(a,3) removes a
     * to give [b,c], then appends because 3 ≥ 2, giving [b,c,a]. A pure reorder skips the
     * invalidation and afterAdded.
     */
    open fun addChildAt(child: DisplayObject, i: Int) {
        threadController.checkThread()

        if (i < -1 || i > children.size) throw IndexOutOfBoundsException()

        val parent = child.parent
        if (parent === this) {
            children.remove(child)
            if (i == -1 || i >= children.size) {
                children.add(child)
            } else {
                children.add(i, child)
            }
        } else {
            parent?.removeChild(child)
            if (i == -1 || i == children.size) {
                children.add(child)
            } else {
                children.add(i, child)
            }
            child.parent = this

            child.invalidateWorldAlpha()
            child.invalidateWorldClipRect()
            child.invalidateWorldTransform(true)
            child.invalidateWorldVisible()
            child.updateWorldEnabled()
            child.updateColorTransform()
            child.stageRoot = stageRoot
            child.afterAdded()
        }
    }

    /**
     * Does nothing when the child has no parent; when it has one, removeChild still throws unless
     * that parent is this container.
     */
    fun removeChildSafe(child: DisplayObject) {
        if (child.parent != null) removeChild(child)
    }

    protected open fun doAfterChildrenAdded() {
    }

    protected open fun doBeforeChildrenDispose() {
    }

    /**
     * Always disposes the child at the front. The size check stops the loop early if disposing a
     * child also removed others from the list.
     */
    fun disposeChildren() {
        threadController.checkThread()
        val n = children.size
        for (i in 0..n - 1) {
            if (children.size == 0) break
            val first = children[0]
            first.dispose()
        }
    }

    /**
     * Removes the front child once for each child counted at the start.
     */
    fun removeChildren() {
        threadController.checkThread()
        val n = children.size
        for (i in 0..n - 1) {
            val first = children[0]
            removeChild(first)
        }
    }

    /**
     * Returns the live list, not a copy. The JVM name avoids a clash with the getter that the
     * children property generates.
     */
    @JvmName("getChildrenFn") fun getChildren(): List<DisplayObject> = children
}
