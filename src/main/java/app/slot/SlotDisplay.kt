/*
 * Places a slot's display, either a DisplayObject or an Armature's container, into its owner
 * Armature's container and keeps that object's visibility and 2x3 transform matrix in step with
 * the slot state. setSlotData must run before attachDisplay, because attachDisplay reads
 * displayData's transform and, when pivot offset is on, its pivot. attachDisplay then resolves
 * displayObject, adds it to the owner's container and applies visibility and a transform at alpha
 * 0. updateTransform rebuilds the matrix on each call from the parent's transform state, blended
 * by alpha. The child-creation helpers look up named DisplayObjectData through the holder stored
 * in a container's data and build display trees with spriteTree, which must be set first.
 */
package app.slot

import fb.DisplayObjectData
import fb.MpFbDisplayObjectHolder
import model.DisplayData
import model.SlotData
import rs.core.MpLogger
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MatrixUtils
import rs.lib.mp.pixi.SpriteTree
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class SlotDisplay : SlotBase() {
    /**
     * A change in visibility is applied to the display object at once; setting the same value does
     * nothing.
     */
    override var isVisible = false
        set(value) {
            if (field != value) {
                field = value
                updateVisibility(isVisible)
            }
        }
    /**
     * Reassigning the owner first unregisters this slot from the old Armature, then registers it
     * with the new one and joins its container; null removes the display object from its parent.
     */
    override var owner: Armature? = null
        set(value) {
            if (field == value) return
            val oldOwner = field
            if (oldOwner != null) {
                oldOwner.removeSlotDisplay(this)
            }
            field = value
            if (value != null) {
                value.addSlotDisplay(this)
                addToContainer(value.container)
            }
            else {
                removeFromParent()
            }

    }

    /**
     * Non-null only when the attached display is itself an Armature; reading it before
     * attachDisplay throws, because display is lateinit.
     */
    val ownerFromDisplay: Armature?
        get() {
            if (display is Armature) {
                return display as Armature;
            }
            return null
        }

    /**
     * The isVisible setter runs here, but with no display object yet, updateVisibility returns
     * early.
     */
    init {
        setDisplayEnabled(true)
        setTransformEnabled(true)
        isVisible = true
    }

    private var displayObject: DisplayObject? = null

    /**
     * Either a DisplayObject or an Armature
     */
    private lateinit var display: Any

    private lateinit var displayData: DisplayData

    lateinit var spriteTree: SpriteTree

    fun getDisplay(): Any {
        return display
    }

    /**
     * Casts the display object to a container, so this throws when nothing is attached or the
     * display is not a container.
     */
    fun findDisplayData(name: String): DisplayObjectData? {
        return findDisplayDataIn(displayObject as DisplayObjectContainer, name)
    }

    /**
     * The container's data must hold an MpFbDisplayObjectHolder, otherwise the cast throws.
     */
    fun findDisplayDataIn(container: DisplayObjectContainer, name: String): DisplayObjectData? {
        return (container.data as MpFbDisplayObjectHolder).findDisplayData(name)
    }

    fun setSlotData(slotData: SlotData) {
        setSlotState(slotData.state)
        displayData = slotData.getDisplayData()
    }

    fun removeFromParent() {
        val dob = displayObject ?: return
        val parent = dob.parent
        parent?.removeChild(dob)
    }

    fun attachDisplay(display: Any) {
        this.display = display
        val transform = displayData.transform ?: throw IllegalStateException("Required value was null.")
        val slotTransform = transform
        val t = getTransform()
        t.copyFrom(slotTransform)
        if (offsetByPivot) {
            // shift the position by the pivot of the display
            val pivot = displayData.pivot ?: throw IllegalStateException("Required value was null.")
            // With pivot (10, 4) and transform x 50, y 20, the slot ends at (40, 16).
            t.x -= pivot.coords[0]
            t.y -= pivot.coords[1]
        }
        // For an Armature, the slot shows the armature's container rather than the Armature
        // itself.
        if (this.display is DisplayObject) {
            displayObject = this.display as DisplayObject
            displayObject?.setName(slotName)
        }
        else if (this.display is Armature) {
            displayObject = (this.display as Armature).container
        }
        // Does nothing while there is no owner; the owner setter adds the display later.
        addToContainer(owner?.container)
        updateVisibility(isVisible)
        updateTransform(0f)
    }

    private var offsetByPivot = false
    fun setOffsetByPivot(value: Boolean) {
        offsetByPivot = value
    }

    /**
     * Affects only transform.x and transform.y
     */
    private var scale = 1f

    fun setScale(n: Float) {
        scale = n
    }

    /**
     * The object is shown only when the parent, this slot and slotVisible are all visible; with no
     * parent it is left untouched.
     */
    fun updateVisibility(slotVisible: Boolean) {
        val dob = displayObject ?: return
        val displayData = parent ?: return
        dob.setVisible(displayData.isVisible && isVisible && slotVisible)
    }

    /**
     * Starts from identity on every call, then translates by the slot position times scale,
     * applies skew or rotation, applies scale, and translates by base plus delta times alpha,
     * times scale. With base.x 10, delta.x 4, alpha 0.5 and scale 2, the last x shift is (10 + 2)
     * * 2 = 24.
     */
    fun updateTransform(alpha: Float) {
        val dob = displayObject ?: return
        val displayData = parent
        val baseSlotTransform = displayData?.getTransform()
        val slotTransformState = displayData?.transformState
        val displayTransform = dob.customTransform ?: return
        val matrixUtils = MatrixUtils
        matrixUtils.setIdentity2x3(displayTransform)
        // Without a parent transform state, the matrix stays at identity.
        if (slotTransformState == null) return

        val base = slotTransformState.base
        val delta = slotTransformState.delta
        val slotTransform = checkNotNull(getTransform())
        matrixUtils.translate(displayTransform, slotTransform.x * scale, slotTransform.y * scale)

        // When MpLogger.rd is set, both skews are applied; otherwise only skewX is used, as a
        // rotation by that angle.
        if (MpLogger.rd) {
            val skewX = base.skewX + delta.skewX * alpha
            val skewY = base.skewY + delta.skewY * alpha
            if (skewX != 0f || skewY != 0f) {
                matrixUtils.skew(displayTransform, skewX, skewY);
            }

        }
        else {
            val skewX = base.skewX + delta.skewX * alpha
            if (skewX != 0f) {
                matrixUtils.rotate(displayTransform, sin(skewX), cos(skewX));
            }
        }

        // Scale that is not animated comes from the parent's fixed transform; animated scale is
        // blended like the other values.
        if (!slotTransformState.scaleAnimated) {
            if (baseSlotTransform != null) matrixUtils.scale(displayTransform, baseSlotTransform.scaleX, baseSlotTransform.scaleY)
        }
        else {
            matrixUtils.scale(displayTransform, base.scaleX + delta.scaleX * alpha, base.scaleY + delta.scaleY * alpha)
        }
        matrixUtils.translate(displayTransform, (base.x + delta.x * alpha) * scale, (base.y + delta.y * alpha) * scale)
        dob.customTransformUpdated()
    }

    /**
     * Frees the holder data across the whole tree before disposing the root, and skips the root if
     * it is already disposed.
     */
    override fun dispose() {
        super.dispose()
        val dob = displayObject ?: return
        disposeDisplayTree(dob)
        if (dob.isDisposed) return
        dob.dispose()
    }

    /**
     * Walks children depth-first, so holders in nested containers are freed too.
     */
    private fun disposeDisplayTree(dob: DisplayObject) {
        val data = dob.data;
        if (data != null && data is MpFbDisplayObjectHolder) {
            data.dispose()
        }
        if (dob is DisplayObjectContainer) {
            for (i in 0..<dob.children.size) {
                disposeDisplayTree(dob.getChildAt(i))
            }
        }
    }

    /**
     * A negative index appends. A larger index is clamped to the child count, so index 99 with 3
     * children inserts at 3.
     */
    fun addToContainer(container: DisplayObjectContainer?, index: Int = -1) {
        val dob = displayObject ?: return
        if (container == null) return
        if (index < 0) {
            container.addChild(dob)
        }
        else {
            container.addChildAt(dob, min(index, container.children.size))
        }
    }

    /**
     * Builds a full tree from the named data inside this slot's own container; returns null when
     * the name is not found.
     */
    fun createChild(name: String): DisplayObject? {
        val newChildDob = findDisplayData(name) ?: return null
        val container = displayObject as DisplayObjectContainer
        return addNewChild(container, newChildDob)
    }

    fun addChild(newChildDob: DisplayObject): DisplayObject {
        val container = displayObject as DisplayObjectContainer
        return addChildTo(container, newChildDob)
    }

    /**
     * With a null container, this falls back to the display itself, which must then be a
     * container.
     */
    fun createChildIn(containerOrNull: DisplayObjectContainer?, name: String): DisplayObject? {
        val container = containerOrNull ?: (getDisplay() as DisplayObjectContainer)
        val newChildDob = findDisplayDataIn(container, name) ?: return null
        return addNewChild(container, newChildDob)
    }

    fun addChildTo(container: DisplayObjectContainer, newChildDob: DisplayObject): DisplayObject {
        SpriteTree.addChildTo(container, newChildDob)
        return newChildDob
    }

    fun addNewChild(container: DisplayObjectContainer, fbNewChildDob: DisplayObjectData): DisplayObject {
        return addChildTo(container, spriteTree.buildTree(fbNewChildDob))
    }

    /**
     * Builds only a single display object rather than a tree, and gives it a new holder, so
     * findDisplayDataIn can later search inside it by name.
     */
    fun createChildWithData(name: String): DisplayObject? {
        val newChildDob = findDisplayData(name) ?: return null
        val child = spriteTree.buildDisplayObject(newChildDob)
        addChild(child)
        child.data = MpFbDisplayObjectHolder(newChildDob);
        return child
    }

    /**
     * Color is applied only when a child was created.
     */
    fun createWithColor(name: String, colorTransform: Int): DisplayObject? {
        val newChildDob = createChild(name)
        newChildDob?.setColor(colorTransform)
        return newChildDob
    }

    fun createWithColorIn(containerOrNull: DisplayObjectContainer?, name: String, colorTransform: Int): DisplayObject? {
        val newChildDob = createChildIn(containerOrNull, name) ?: return null
        newChildDob.setColor(colorTransform)
        return newChildDob
    }

    /**
     * Creates a new named child on each call and applies setColorLight to it; nothing happens when
     * the name is unknown.
     */
    fun setColorLight(name: String, colorTransform: Int) {
        val newChildDob = createChild(name)
        newChildDob?.setColorLight(colorTransform)
    }

    /**
     * Works like setColorLight, but searches the given container, or the display when that
     * container is null.
     */
    fun setColorLightIn(containerOrNull: DisplayObjectContainer?, name: String, colorTransform: Int) {
        val newChildDob = createChildIn(containerOrNull, name) ?: return
        newChildDob.setColorLight(colorTransform)
    }
}
