/*
 * Helpers for a tree of display objects held in DisplayObjectContainer nodes: attaching and
 * detaching children, walking the tree to push a color transform down to images or to measure it,
 * copying a subtree, finding a child by a slash-separated name path, and dumping the tree as
 * indented text. The transform and measuring walks skip invisible children together with their
 * subtrees. The size getters and setters act only on Shape objects. Any other object reads as
 * zero-sized or is left unchanged, so measuring and bounds only see Shapes.
 */
package rs.lib.mp.pixi

import geometry.Point2
import geometry.Rect2
import app.hud.Control
import logging.Log
import device.Device
import scene.actors.LabelText
import app.skin.LayoutBox
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import kotlin.math.PI

object DisplayUtil {
    /** Puts [child] in [parent] when [visible], and takes it out when not. */
    @JvmStatic
    fun setChildVisible(parent: DisplayObjectContainer, child: DisplayObject, visible: Boolean) {
        // An object already under this parent is not added twice, and hiding never removes a child
        // that sits under some other parent.
        if (visible && child.parent !== parent) parent.addChild(child)
        if (!visible && child.parent === parent) parent.removeChild(child)
    }

    /** [setColorTransform2] under the name the downtown calls. */
    @JvmStatic
    fun setColorTransform(dob: DisplayObject?, transform: FloatArray?) = setColorTransform2(dob, transform)

    /**
     * Only SubTextureImage objects receive the transform. Containers pass it on to each visible
     * child, so a hidden child and everything below it keep their old transform, and any other
     * object type is left untouched.
     */
    @JvmStatic
    fun setColorTransform2(dob: DisplayObject?, transform: FloatArray?) {
        // A null transform does nothing; it does not clear any transform.
        if (transform == null) return
        if (dob is SubTextureImage) {
            (dob as SubTextureImage).setColorTransform(transform)
        } else if (dob is DisplayObjectContainer) {
            val container = dob as DisplayObjectContainer
            val size = container.children.size
            for (i in 0 until size) {
                val child = container.getChildAt(i)
                if (child.isVisible) {
                    setColorTransform2(child, transform)
                }
            }
        }
    }

    /**
     * Writes the size of the object and its visible children into [outPoint]
     */
    @JvmStatic
    fun measureInto(dob: DisplayObject, outPoint: Point2) {
        // Both values start at zero, so nothing carries over from an earlier call or from the
        // caller's point.
        outPoint.values[0] = 0f
        outPoint.values[1] = 0f
        expandBounds(dob, outPoint)
    }

    /**
     * The result is the largest single width and the largest single height found anywhere in the
     * visible subtree. Child positions are not added, so two 50-wide shapes side by side still
     * give 50.
     */
    private fun expandBounds(dob: DisplayObject, outPoint: Point2) {
        outPoint.values[0] = outPoint.values[0].coerceAtLeast(getWidthOf(dob))
        outPoint.values[1] = outPoint.values[1].coerceAtLeast(getHeightOf(dob))

        if (dob is DisplayObjectContainer) {
            val container = dob as DisplayObjectContainer
            val size = container.children.size
            for (i in 0 until size) {
                val child = container.children[i]
                if (child.isVisible) {
                    expandBounds(child, outPoint)
                }
            }
        }
    }

    /**
     * Attaches or detaches child by whether it currently has any parent. When nested is true and
     * the child already sits in some other container, nothing changes. When false, the child
     * leaves whatever container holds it, not only parent. A null child does nothing, and a null
     * parent is reported and does nothing, even for detaching. An index of -1 appends; any other
     * value inserts there.
     */
    @JvmStatic
    fun nest(parent: DisplayObjectContainer?, child: DisplayObject?, nested: Boolean, index: Int = -1) {
        if (child == null) return
        if (parent == null) {
            severe("UiUtil.nest(), parent is null")
            return
        }
        if (nested == (child.parent != null)) return
        if (!nested) {
            (child.parent as? DisplayObjectContainer)?.removeChild(child)
        } else if (index == -1) {
            parent.addChild(child)
        } else {
            parent.addChildAt(child, index)
        }
    }

    /**
     * Copies name, position and pivot, plus size for images, into a new object of the same kind.
     * Containers are copied deeply, child by child in order. Scale, rotation, alpha and visibility
     * are not copied. Any object anywhere in the subtree that is none of the three kinds throws.
     */
    fun cloneDisplayObject(dob: DisplayObject): DisplayObject? {
        // MovieClip must be tested before SubTextureImage because it extends it; otherwise a clip
        // would be copied as a plain SubTextureImage and lose its frames.
        return if (dob is MovieClip) {
            // The copy shares the source's frame array and starts on its first frame.
            val dob2 = MovieClip(dob.getSubTextures())
            dob2.name = dob.name
            dob2.x = dob.x
            dob2.y = dob.y
            dob2.pivotX = dob.pivotX
            dob2.pivotY = dob.pivotY
            dob2
        } else if (dob is SubTextureImage) {
            val image1 = dob
            // The copy takes the texture region of the source image.
            val image2 = SubTextureImage(image1.subTextureOrNull)
            image2.name = dob.name
            image2.x = dob.x
            image2.y = dob.y
            image2.setSize(image1.width, image1.height)
            image2.pivotX = dob.pivotX
            image2.pivotY = dob.pivotY

            image2
        } else if (dob is DisplayObjectContainer) {
            val container2 = DisplayObjectContainer()
            container2.name = dob.name
            container2.x = dob.x
            container2.y = dob.y
            container2.pivotX = dob.pivotX
            container2.pivotY = dob.pivotY
            for (n in dob.children) {
                val n2 = cloneDisplayObject(n) ?: error("Required value was null.")
                container2.addChild(n2)
            }
            container2
        } else {
            error("DisplayUtil.clone() unexpected dob type")
        }
    }

    /**
     * Each side is at least 30 times Device.density, and the rectangle stays centered on the
     * measured size. Example: a measured 10 by 100 at density 2 gives width 60 and height 100, so
     * the rect is (-25, 0, 60, 100).
     */
    fun getBounds(dob: DisplayObject): Rect2 {
        val size = Point2()
        measureInto(dob, size)
        val measuredWidth = size.values[0]
        val measuredHeight = size.values[1]
        val width = measuredWidth.coerceAtLeast(Device.density * 30)
        val height = measuredHeight.coerceAtLeast(Device.density * 30)
        return Rect2(size.values[0] / 2 - width / 2, size.values[1] / 2 - height / 2, width, height)
    }

    /**
     * Resolves one name segment per call against direct children only, splitting at the first
     * slash: "a/b/c" looks up child "a", then resolves "b/c" from it. A missing segment yields
     * null. Reaching an object that is not a container before the path ends also yields null.
     */
    fun findByPath(dob: DisplayObject?, path: String): DisplayObject? {
        if (dob !is DisplayObjectContainer) return null
        var nextPath: String = path
        var childPath: String? = null
        val slashIndex = path.indexOf("/")
        if (slashIndex != -1) {
            nextPath = path.substring(0, slashIndex)
            childPath = path.substring(slashIndex + 1)
        }
        val child = dob.getChildByNameOrNull(nextPath)
        return if (childPath == null) child else findByPath(child, childPath)
    }

    /**
     * Throws when the path does not resolve or ends at an object that is not a SubTextureImage;
     * findShapeByPath returns null in both cases.
     */
    fun requireByPath(parent: DisplayObject, path: String): SubTextureImage {
        return findShapeByPath(parent, path) ?: error("Required value was null.")
    }

    fun findShapeByPath(parent: DisplayObject, path: String): SubTextureImage? {
        return findByPath(parent, path) as? SubTextureImage
    }

    @Suppress("unused")
    fun toDebugString(o: DisplayObject): String {
        return buildDump(o, "", 1f)
    }

    /**
     * Builds one line per object: its name, or its class name when unnamed, and only those
     * properties that differ from their defaults. The children follow, indented two more spaces at
     * each level. Invisible objects are still listed, marked, along with their children.
     */
    private fun buildDump(dob: DisplayObject, indent: String, depth: Float): String {
        var t = indent
        if (!dob.isVisible) {
            t += "[INVISIBLE]"
        }
        var name = dob.name
        val isMc = dob is MovieClip
        if (isMc) {
            t += "[MovieClip] "
        }
        if (name == null) {
            name = dob::class.simpleName
        }
        try {
            t = t + name + ", x=" + dob.x + ", y=" + dob.y
        } catch (re: RuntimeException) {
            val x = dob.x
            val y = dob.y
            severe("$re o.x=$x, o.y=$y, name=$name")
        }
        if (dob is SubTextureImage) {
            val image = dob
            t = t + ", width=" + image.width + ", height=" + image.height
        } else if (dob is Shape) {
            val shape = dob
            t = t + ", width=" + shape.width + ", height=" + shape.height
        }
        if (dob.pivotX != 0f || dob.pivotY != 0f) {
            t = t + ", pivotX=" + dob.pivotX + ", pivotY=" + dob.pivotY
        }
        if (!dob.rotation.isNaN() && dob.rotation != 0f) {
            // Rotation is held in radians and printed in degrees, so PI/2 prints 90.
            t += ", angle=" + (dob.rotation / PI) * 180
        }
        if (dob is Actor) {
            t += ", actor.z=" + dob.worldZ
        }
        if (!dob.pseudoZ.isNaN()) {
            t += ", pseudoZ=" + dob.pseudoZ
        }
        if (dob.hitRect != null) {
            t += ", hitRect=" + dob.hitRect
        }
        if (dob is LayoutBox) {
            val box = dob
            t = t + ", size: " + box.width + ", " + box.height
        }
        if (isMc) {
            val mc = dob as MovieClip
            t = t + ", currentFrame=" + mc.getCurrentFrame() + ", numFrames=" + mc.getFrameCount()
        }
        if (dob.alpha != 1f) {
            t += ", alpha=" + dob.alpha
        }
        val scaleX = dob.scaleX
        val scaleY = dob.scaleY
        if (scaleX != 1f || scaleY != 1f) {
            // Scale goes on its own line under the same indent, while clipRect below goes on its
            // own line with no indent.
            t = t + "\n" + indent + "scaleX=" + scaleX + ", scaleY=" + scaleY
        }
        if (dob.clipRect != null) {
            t = t + "\nclipRect=" + dob.clipRect
        }
        t += "\n"
        if (dob is DisplayObjectContainer) {
            for (child in dob.children) {
                t += buildDump(child, indent + "  ", depth + 1)
            }
        }
        return t
    }

    /**
     * Non-Shape objects report 0 here and in getWidthOf, so they add nothing to measureInto.
     */
    fun getHeightOf(dob: DisplayObject): Float {
        return if (dob is Shape) dob.height else 0f
    }

    fun getFontSize(dob: DisplayObject): Float {
        return if (dob is Control) dob.maxWidth else 0f
    }

    /**
     * Has effect only on shape objects
     */
    fun getWidthOf(dob: DisplayObject): Float {
        return if (dob is Shape) dob.width else 0f
    }

    fun refreshText(dob: DisplayObject) {
        if (dob is Control) (dob as Control).validateNow()
    }

    @Suppress("unused")
    fun isDescendantOf(container: DisplayObject, dob: DisplayObject?): Boolean {
        var currentParent: DisplayObject? = dob
        while (currentParent != null) {
            if (currentParent === container) {
                return true
            }
            currentParent = currentParent.parent
        }
        return false
    }

    /**
     * Use it to change actual height
     */
    fun setHeightOf(dob: DisplayObject, height: Float) {
        if (dob is Shape) {
            dob.height = height
        }
    }

    /**
     * Position is set on any object, but size only when it is a Shape.
     */
    fun setPositionAndSize(dob: DisplayObject, x: Int, y: Int, width: Int, height: Int) {
        dob.x = x.toFloat()
        dob.y = y.toFloat()
        setSize(dob, width.toFloat(), height.toFloat())
    }

    fun setSize(dob: DisplayObject?, width: Float, height: Float) {
        if (dob != null && dob is Shape) {
            (dob as Shape).setSize(width, height)
        }
    }

    /**
     * Use it to change actual width
     */
    fun setWidthOf(dob: DisplayObject, width: Float) {
        if (dob is Shape) {
            dob.width = width
        }
    }

    /**
     * Via iterations - very naive implementation
     */
    fun wrapTextToWidth(txt: LabelText, text: String?, maxWidth: Float) {
        var t = text ?: ""
        if (maxWidth.isNaN()) {
            Log.error(IllegalStateException("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN."))
            return
        }
        txt.maxWidth = Float.NaN
        txt.text = t
        // Text that fits is left whole. Otherwise one character is dropped per pass and an
        // ellipsis appended until it fits: "Hello" tries "Hell...", then "Hel...", and so on. If
        // every character goes, the label ends as just the ellipsis.
        if (txt.width > maxWidth) {
            var i = 0
            while (i < 200 && t.isNotEmpty()) {
                t = t.substring(0, t.length - 1)
                txt.text = "$t..."
                if (txt.width <= maxWidth) break
                i++
            }
            // i reaches 200 only when no pass fitted, since a break exits before the increment.
            if (i == 200) {
                Log.error(IllegalStateException("HeaderLocationButton.wrapTextToField(), too many iterations."))
            }
        }
    }

    /** Shows [dob] over everything on [stage] when [visible], else takes it away. */
    fun setOverlayVisible(stage: RenderStage, dob: DisplayObject, visible: Boolean) = addOrRemoveChild(stage, dob, visible)

    /** Adds [child] to [parent] when [add] is true, removes it otherwise; does nothing if already so. */
    fun addOrRemoveChild(parent: DisplayObjectContainer, child: DisplayObject, add: Boolean) {
        if ((child.parent === parent) == add) return
        if (add) parent.addChild(child) else parent.removeChild(child)
    }

    /** As above, an added child goes in at [index]. */
    fun addOrRemoveChild(parent: DisplayObjectContainer, child: DisplayObject, add: Boolean, index: Int) {
        if ((child.parent === parent) == add) return
        // The index is used only when adding.
        if (add) parent.addChildAt(child, index) else parent.removeChild(child)
    }
}
