/*
 * Turns a tree of DisplayObjectData nodes into display objects whose frames are cut from one
 * shared MpTexture. Construction indexes the registered named nodes below the root into
 * dobsByName. Key lookups then build either a whole subtree (buildTree) or a single node
 * (buildDisplayObject), and texture lookups turn a node's regions into TextureRegions scaled by
 * the texture's scaleFactor. Objects carrying a DisplayObjectHolder as data remember their source
 * node, which addChildByKey and addChildInOrder use to resolve keys and to place new children in
 * source-tree order. dispose clears the index and the cached root and releases the texture, so key
 * lookups made after it find nothing.
 */
package rs.lib.mp.pixi

import fb.DisplayObjectData
import fb.DisplayObjectHolder
import fb.DisplayObjectRegion
import geometry.Rect2
import logging.Log
import rs.core.severe

class SpriteTree(private var texture: MpTexture, private val dobTree:DisplayObjectData) {

    /**
     * Built lazily by getRoot and cached; dispose resets it to null.
     */
    private var root: DisplayObjectContainer? = null;

    private var disposed: Boolean = false;
    private var scale: Float = 1f;

    /**
     * Filled once by the init block through registerNamedNodes, and emptied only by dispose.
     */
    private var dobsByName: HashMap<String, DisplayObjectData> = HashMap();

	init {
        var child: DisplayObjectData ;
        var count: Int = dobTree.childCount;

		// Only the root's descendants are indexed; the root node itself is never put into
		// dobsByName.
		for (i in 0 until count) {
            child = dobTree.getChild(i) ?: throw IllegalStateException("Required value was null.")
            registerNamedNodes(child);
		}
	}

    /**
     * Requires both a region and x/y; pivot and alpha stay at their defaults when absent or NaN.
     */
    private fun buildImage(dob: DisplayObjectData): SubTextureImage {
        var region = dob.region ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        var texture = buildTexture(region);
        var image = SubTextureImage(texture);
        image.name = null;
        if (dob.name != null) {
            image.name = dob.name;
        }

        var sx = dob.x
        var sy = dob.y

        image.x = (sx ?: throw IllegalStateException("Required value was null.")).toFloat();
        image.y = (sy ?: throw IllegalStateException("Required value was null.")).toFloat();

		val f = dob.pivotX
		if (f != null) {
			val f2 = f.toFloat();
			if (!f2.isNaN()) {
				image.pivotX = f2;
			}
		}
		val f3 = dob.pivotY
		if (f3 != null) {
			val f4 = f3.toFloat();
			if (!f4.isNaN()) {
				image.pivotY = f4;
			}
		}
		val f5 = dob.alpha
		if (f5 != null) {
			val f6 = f5.toFloat();
			if (!f6.isNaN()) {
				image.alpha = f6;
			}
		}
        return  image
    }

    /**
     * Builds one frame per region from buildTextures; x and y are required here as they are for
     * images.
     */
    private fun buildMovieClip(dob: DisplayObjectData): MovieClip {
        val textures = requireNotNull(buildTextures(dob))
        val movieClip = MovieClip(textures.toTypedArray())
		movieClip.name = dob.name
		val sx = dob.x ?: throw IllegalStateException("Required value was null.")
		val sy = dob.y ?: throw IllegalStateException("Required value was null.")
		movieClip.x = sx.toFloat()
		movieClip.y = sy.toFloat()
        val f = dob.pivotX
        if (f != null) {
            val f2 = f.toFloat()
            if (!f2.isNaN()) {
                movieClip.pivotX = f2
            }
        }
        val f3 = dob.pivotY
        if (f3 != null) {
            val f4 = f3.toFloat()
            if (!f4.isNaN()) {
                movieClip.pivotY = f4
            }
        }
        val f5 = dob.alpha
        if (f5 != null) {
            val f6 = f5.toFloat()
            if (!f6.isNaN()) {
                movieClip.alpha = f6
            }
        }
        return movieClip;
    }

    /**
     * With regionCount 0 the node's single region becomes the only frame; otherwise each indexed
     * region becomes one frame, in order.
     */
    private fun buildTextures(node: DisplayObjectData?): ArrayList<TextureRegion>? {
        if (node == null) {
			severe("SpriteTree.buildTexturesForNode(), node missing");
			return null;
		}
		val textures = ArrayList<TextureRegion>()
        var count = node.regionCount
		if (count == 0) {
        val r = node.region ?: throw IllegalStateException("Required value was null.")
            // Source regions are in unscaled units, so with scaleFactor 2 a region at left 10 and
            // width 32 becomes x 20 and width 64 on the texture.
            val fx = r.left.toFloat() * texture.scaleFactor;
            val fy = r.top.toFloat() * texture.scaleFactor;
            val fw = r.width.toFloat() * texture.scaleFactor;
            val fh = r.height.toFloat() * texture.scaleFactor;

            textures.add(TextureRegion(texture, Rect2(fx, fy, fw, fh)))
        } else {
			for (i in 0 until count) {
				val r = node.getRegion(i);
				val fx = r.left.toFloat() * texture.scaleFactor;
				val fy = r.top.toFloat() * texture.scaleFactor;
				val fw = r.width.toFloat() * texture.scaleFactor;
				val fh = r.height.toFloat() * texture.scaleFactor;

				textures.add(TextureRegion(texture, Rect2(fx, fy, fw, fh)))
			}
        }
		return  textures
    }

    private fun buildTexture(r: DisplayObjectRegion): TextureRegion {
        val fx = r.left.toFloat() * texture.scaleFactor
        val fy = r.top.toFloat() * texture.scaleFactor
        val fw = r.width.toFloat() * texture.scaleFactor
        val fh = r.height.toFloat() * texture.scaleFactor
        return TextureRegion(texture, Rect2(fx, fy, fw, fh))
    }

    /**
     * Post-order walk: children are registered before their parent, so on a duplicate name the
     * entry written last wins, which is a parent over its descendants and a later sibling over an
     * earlier one.
     */
    private fun registerNamedNodes(node: DisplayObjectData) {
        val count = node.childCount
        var child: DisplayObjectData
        for (i in 0 until count) {
            child = node.getChild(i);
            registerNamedNodes(child);
		}
        val registered = node.registered;
        // Only nodes whose registered value converts to true are indexed, and each of them must
        // have a name.
        if (registered != null && registered.toBoolean()) {
            val name = node.name ?: throw IllegalStateException("Required value was null.")
            dobsByName[name] = node;
        }
	}

    /**
     * Recursion stops at images and movie clips, because only containers get children.
     */
    fun buildTree(dob: DisplayObjectData): DisplayObject {
        var result = buildDisplayObject(dob);
        var container = result as? DisplayObjectContainer
		if (container == null) {
			return result;
		}
        var childDob: DisplayObjectData
        var child: DisplayObject

        if (dob.childCount > 0) {
            var count = dob.childCount
			for (i in 0 until count) {
				childDob = dob.getChild(i);
				// A child with any registered value, even one that is false, is left out here; it
				// is built separately through a key lookup.
				if (childDob.registered == null) {
					child = buildTree(childDob);
					container.addChild(child);
				}
			}
        }

		return container;
    }

    fun getDisplayObjectForKey(key: String) =
            getDisplayObjectForKeyOrNull(key) ?: throw IllegalStateException("Required value was null.")

    /**
     * A missing key is logged together with the disposed flag, because after dispose every key
     * misses.
     */
    fun getDisplayObjectForKeyOrNull(key: String): DisplayObject? {
        val dob = this.dobsByName.get(key)
		if (dob == null) {
			Log.putString("key", key)
			Log.putBoolean("SpriteTree.isDisposed", disposed)
			Log.error(IllegalStateException("SpriteTree, dob not found"))
			return null
		}
        return buildTree(dob)
    }

    /**
     * Builds only the named node, without its children, and attaches a DisplayObjectHolder so the
     * result can later serve as a parent for addChildByKey.
     */
    fun createDisplayObjectByName(name: String): DisplayObject? {
        val dob = getNode(name) ?: return null;
        val doo = buildDisplayObject(dob);
        val container = DisplayObjectHolder(dob);
        doo.data = container;
        return  doo
    }

    /**
     * A null or unrecognised type falls through to a plain container.
     */
    fun buildDisplayObject(dob: DisplayObjectData): DisplayObject {
        var type = dob.type
        if (type != null) {
            if ("image" == type) {
                return buildImage(dob);
            } else if ("movieClip" == type) {
                return buildMovieClip(dob);
            }
        }

        var container = DisplayObjectContainer()
        container.name = null
        if (dob.name != null) {
            container.name = dob.name
        }

        // x and y are taken together: y is required only when x is present, and both stay at their
        // defaults otherwise.
        val f = dob.x
        if (f != null) {
            container.x = f.toFloat();
            container.y = (dob.y ?: throw IllegalStateException("Required value was null.")).toFloat();
        }

        val f3 = dob.pivotX
        if (f3 != null) {
            val f4 = f3.toFloat();
            if (!f4.isNaN()) {
                container.pivotX = f4;
            }
        }

        val f5 = dob.pivotY
        if (f5 != null) {
            val f6 = f5.toFloat();
            if (!f6.isNaN()) {
                container.pivotY = f6;
            }
        }

        val f7 = dob.rotation
        if (f7 != null) {
            val f8 = f7.toFloat();
            if (!f8.isNaN()) {
                container.rotation = f8;
            }
        }

        val f9 = dob.alpha
        if (f9 != null) {
            val f10 = f9.toFloat();
            if (!f10.isNaN()) {
                container.alpha = f10;
            }
        }
        return  container
    }

    /**
     * Unlike getDisplayObjectForKeyOrNull, this builds the node alone, without children, and
     * returns null silently on a miss.
     */
    fun buildDisplayObjectForKeyOrNull(key: String): DisplayObject? {
        var dob = dobsByName[key] ?: return null
        return buildDisplayObject(dob)
   }

    fun getTextureForKey(key: String): TextureRegion {
        return getTextureForKeyOrNull(key) ?: throw IllegalStateException("Required value was null.")
    }

    fun getTextureForKeyOrNull(key: String): TextureRegion? {
        var dob = dobsByName[key];
		if (dob == null) {
			return null;
		}

        // A missing key returns null, but a registered node without a region throws instead.
        var region = dob.region ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildTextureForKeyOrNull(), \"region\" node missing, skipped")
        return buildTexture(region);
    }

    fun getTexturesForKey(key: String): Array<TextureRegion> {
        return getTexturesForKeyOrNull(key)?: throw IllegalStateException("Required value was null.")
    }


	fun getTexturesForKeyOrNull(key: String): Array<TextureRegion>? {
		val node = dobsByName[key];
		if (node == null) {
			severe("SpriteTree.buildTexturesForKey(), node not found, key=" + key);
			return null;
		}
        return buildTextures(node)?.toTypedArray()
    }

	/**
	 * The texture is released here, so every frame already cut from it depends on this tree
	 * staying alive.
	 */
	fun dispose() {
        disposed = true;
        dobsByName.clear()
		root = null;
        texture.release();
    }

    fun getNode(s: String): DisplayObjectData? {
        return dobsByName[s]
    }

    fun getTexture(): MpTexture {
        return texture;
    }

	/**
	 * parent must carry a DisplayObjectHolder as data; the key is resolved through that holder,
	 * and the whole subtree is built and inserted in source order.
	 */
	fun addChildByKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val holder: DisplayObjectHolder
        val data = parent.data;
		if (data !is DisplayObjectHolder) {
			throw IllegalArgumentException("parent doesn't have fbDob");
		}
        holder = data;

        val dob = holder.getDobByKey(key) ?: return null

        val child = buildTree(dob);
        addChildInOrder(parent, child);
        return  child
    }

    /**
     * Like addChildByKey, but it builds only the node itself and gives the child its own holder,
     * so the child can in turn be a parent for key-based adds.
     */
    fun addChildWithDobByKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val holder:DisplayObjectHolder

        val data = parent.data;
		if (data !is DisplayObjectHolder) {
			throw IllegalArgumentException("parent doesn't have fbDob");
		}
        holder = data;

        val dob = holder.getDobByKey(key) ?: return null


        val child = buildDisplayObject(dob);
        val container = DisplayObjectHolder(dob);
        child.data = container;
        addChildInOrder(parent, child);
        return  child
    }

    /**
     * The root node must build as a container, which holds when its type is neither image nor
     * movieClip.
     */
    fun getRoot(): DisplayObjectContainer {
        if (root == null) {
            root = buildTree(dobTree) as DisplayObjectContainer;
        }
        return root!!;
    }

    companion object {
        /** Adds [newChild] to [parent] at its place in the parent's tree order. */
        fun addChildTo(parent: DisplayObjectContainer, newChild: DisplayObject) = addChildInOrder(parent, newChild)

        /**
         * The holder's dobTree gives the reference order for the parent's children.
         */
        fun addChildInOrder(parent: DisplayObjectContainer, newChild: DisplayObject) {
            val holder: DisplayObjectHolder
            val data = parent.data;
			if (data !is DisplayObjectHolder) {
				throw IllegalArgumentException("parent doesn't have fbDob");
			}
            holder = data;
            insertChildInOrder(parent, holder.dobTree, newChild);
        }

        // Picks the insertion index by walking the parent's children alongside the dob tree order; -1 if none is found
        private fun insertChildInOrder(parent: DisplayObjectContainer, dob: DisplayObjectData, newChild: DisplayObject) {
            val dobChildCount = dob.childCount
            val size = parent.children.size
            var index = -1
            var j = 0
            // Trace with dob order A,B,C, parent children A,C and new child B: child A matches dob
            // A at j=0; for child C, A is skipped, B matches the new child at j=1, so index
            // becomes 1 and B goes between A and C.
            for (i in 0 until size) {
                val child = parent.getChildAt(i) as DisplayObjectContainer
                // j is not advanced on a match, so the next child resumes scanning from the dob
                // that matched the previous child.
                while (j < dobChildCount) {
                    val childDob = dob.getChild(j)
                    if (childDob.name == child.name) {
                        break
                    }
                    if (childDob.name == newChild.name) {
                        index = i
                        break
                    }
                    j++
                }
                if (index != -1) break
            }
            // When the new child's name comes after every existing child in dob order, or is not
            // found, index stays -1 when addChildAt is called.
            parent.addChildAt(newChild, index)
        }

    }

}
