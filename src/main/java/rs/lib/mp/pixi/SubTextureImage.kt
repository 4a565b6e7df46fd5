/*
 * Draws one TextureRegion as a renderable display object, keeping the per-image data a batch
 * renderer reads back: an optional quad of four vertices, four slots of colour multipliers and
 * offsets, a draw mode and a z order. Unless noScaling is set, any scale given is multiplied by
 * the texture's own scale. A horizontal flip is kept as the sign of scaleX, which the scale setter
 * reapplies. Width and height come from the vertex quad once setSize or a size setter has created
 * it, otherwise from the region's frame divided by the texture's scaleFactor. updateColorTransform
 * merges the parent's composite transform with this image's own and copies the result into all
 * four colour slots.
 */
package rs.lib.mp.pixi

import color.ColorTransformUtils
import time.units.DelegateFactory
import kotlin.math.abs
import kotlin.math.max

open class SubTextureImage(texture: TextureRegion?, private val noScaling: Boolean = false) : DisplayObjectContainer(), Shape {
	var subTextureOrNull: TextureRegion? by DelegateFactory.property(texture)

	/**
	 * Either 1 or -1; it is multiplied into scaleX by the scale setter so a flip survives
	 * rescaling.
	 */
	private var flipSign = 1f

	private var flipped: Boolean = false

	private var preserveAspect: Boolean = false

    /**
     * Null until a size is set; then it holds four x,y pairs, so vertex index 0 to 3 maps to
     * offsets 0 to 6.
     */
    private var vertices: FloatArray? = null

	/**
	 * Four slots of four values each; slot n uses indices 4n to 4n+3 in both this array and
	 * colorOffsets.
	 */
	private var colorMultipliers: FloatArray = FloatArray(16, {1f})

	private var colorOffsets: FloatArray = FloatArray(16, {0f})

	private var mode: Int = 1

	@JvmField
	var zOrder: Int = 0

	/** Whether the texture's colours are premultiplied by alpha, which the batch draws with its own shader. */
	var isPremultipliedAlpha = false

	/**
	 * flipSign is still 1 here, so scaleX ends up equal to the texture's scale.
	 */
	init {
        isRenderable = true
		if (texture != null && !noScaling) {
            super.scale = texture.texture.scale
            super.scaleX = super.scaleX * flipSign
        }
	}

	fun isTextureFrozen(): Boolean {
		val subTexture = subTextureOrNull ?: return false
		return subTexture.texture?.isFrozen == true
	}

	fun setSubTexture(subTexture: TextureRegion) {
		subTextureOrNull = subTexture;
	}

	/**
	 * colorTransform[0..3] are the multipliers and [4..7] the offsets; for slot 2 both are written
	 * to indices 8 to 11.
	 */
	fun setColorTransformSlot(i: Int, colorTransform: FloatArray) {
		var i = i
		i *= 4
		val colorMultipliers = colorMultipliers
		colorMultipliers[i] = colorTransform[0]
		i += 1
		colorMultipliers[i] = colorTransform[1]
		i += 1
		colorMultipliers[i] = colorTransform[2]
		i += 1
		colorMultipliers[i] = colorTransform[3]
		// Steps back to the slot's first index so the offsets land at the same positions as the
		// multipliers.
		i = i - 3
		val colorOffsets = colorOffsets
		colorOffsets[i] = colorTransform[4]
		i += 1
		colorOffsets[i] = colorTransform[5]
		i += 1
		colorOffsets[i] = colorTransform[6]
		i += 1
		colorOffsets[i] = colorTransform[7]
	}

	fun setVertex(index: Int, x: Float, y: Float) {
		if (vertices == null) {
			vertices = FloatArray(8)
		}
		val offset = index * 2
        vertices!![offset] = x
        vertices!![offset + 1] = y
	}

	/**
	 * Flipping mirrors about the frame's right edge: a frame 64 wide with scaleFactor 2 gets
	 * pivotX 32 and a negative scaleX.
	 */
	fun setFlipped(flip: Boolean) {
		if (flipped == flip) {
			return;
		}
		val region = requireSubTexture();
		val rect = region.frame;
		flipSign = if (flip) -1f else  1f;
		scaleX = abs(scaleX) * flipSign;
		pivotX = if (flip) rect.width / getTextureScaleFactor() else  0f;
		flipped = flip;
	}

	/**
	 * Scale is reset to 1 so the quad's coordinates are the final size.
	 */
	override fun setSize(width: Float, height: Float) {
		setVertex(0, 0f, 0f);
		setVertex(1, width, 0f);
		setVertex(2, width, height);
		setVertex(3, 0f, height);
		super.scale = 1f;
	}

    /**
     * Throws before the image joins the display tree if its base texture is no longer held by its
     * manager, listing the textures that are held.
     */
    override fun doAdded() {
		val subTexture = subTextureOrNull
		if (subTexture != null) {
			val baseTexture = subTexture.texture
			if (!baseTexture.textureManager.contains(baseTexture)) {
				val textures = baseTexture.textureManager.textures
				var texturesText = ""
				val length = textures.size
				var index = 0
				while (index < length) {
					val texture = textures[index] as MpTexture
					texturesText = texturesText + "texture, name=" + texture.name + ", hash=" + texture.hashCode() + "\n"
					index += 1
				}
				val s = "texture is not registered, texture.name=" + baseTexture.name + ", disposed=" + baseTexture.isDisposed + ", baseTexture=" + baseTexture.hashCode()
				val message = s + "\ntextures...\n" + texturesText
				throw RuntimeException(message)
			}
		}
        super.doAdded()
    }

    override var height: Float
        get() {
            val vertices = vertices
			if (vertices != null) {
				// vertices[5] is the y of vertex 2 and vertices[3] the y of vertex 1, so this is
				// the quad's height, clamped at zero.
				return scale * max(0.0f, vertices[5] - vertices[3])
			}
            val subTexture = subTextureOrNull

            if (subTexture != null) {
                val rect = subTexture.frame
                if (rect != null) {
					// The frame is in texture pixels, so dividing by scaleFactor gives display
					// units; abs keeps a negative scale from giving a negative height.
					return abs(scaleY * rect.height / getTextureScaleFactor())
				}
			}
            return 0.0f;
        }
        set(value) {
			// The current width is divided by scale to get back to quad units before the quad is
			// rebuilt with the new height.
			val width = width / scale
			setVertex(0, 0f, 0f)
			setVertex(1, width, 0f)
			setVertex(2, width, value)
			setVertex(3, 0f, value)
			scaleY = 1f;
	}

    override var scale: Float
        get() {
            return super.scale
        }
        set(value) {
            if (noScaling) {
                super.scale = value;
			} else {
				if (subTextureOrNull != null) {
					// Example: value 2 on a texture with scale 0.5 stores 1.
					super.scale = value * requireSubTexture().texture.scale;
				} else {
					super.scale = value;
				}
			}
            // Reapplies the flip, since the base setter leaves scaleX positive.
            scaleX *= flipSign;
        }

    override var width: Float
        get() {
            val vertices = vertices
			if (vertices != null) {
				// vertices[2] minus vertices[0] is the x distance from vertex 0 to vertex 1.
				return scale * max(0.0f, vertices[2] - vertices[0]);
			}
            val subTexture = subTextureOrNull
			if (subTexture != null) {
				val rect =  subTexture.frame;
				if (rect != null) {
					return abs(scale * rect.width / getTextureScaleFactor());
				}
			}
			return 0.0f;
        }
        set(value) {
			val widthScale = if (preserveAspect && value != 0.0f) value / value else 1f
			val height = height / scaleY * widthScale;
			setVertex(1, value, 0f);
			setVertex(2, value, height);
			setVertex(3, 0f, height);
			scaleX = 1f;
		}

	/**
	 * Without a hitRect the test runs in unscaled local space and excludes the edges.
	 */
	override fun hitTest(x: Float, y: Float): Boolean {
		if (hitRect != null) {
			return super.hitTest(x, y)
		}
		val w = width / abs(scaleX)
		val h = height / scaleY
		return x > 0.0f && x < 0.0f + w && y > 0.0f && y < 0.0f + h
	}

	companion object

    fun getColorMultipliers(): FloatArray {
        return colorMultipliers;
    }

	fun requireSubTexture(): TextureRegion {
        return checkNotNull(subTextureOrNull)
    }

    fun getTextureScaleFactor(): Float {
       return requireSubTexture().texture.scaleFactor
    }

    fun getVertices(): FloatArray? {
       return vertices
    }

   override fun wantHitTest(): Boolean {
        return true;
    }

    fun getColorOffsets(): FloatArray {
      return colorOffsets
    }

	fun setMode(mode: Int) {
        this.mode = mode;
    }

    // Mode 1 means the mode is taken from the texture
    fun getResolvedMode(): Int {
        // A stored mode of 1 defers to the texture's flags, and stays 1 when no region is set.
        var mode = mode;
		if (mode == 1) {
			val subTexture = subTextureOrNull ?: return 1
            val texture = subTexture.texture;
            mode = texture.flags;
		}
        return mode;
    }

	override fun updateColorTransform() {
        val p = parent
        var compositeColorTransform = if (p != null) {
            p.compositeColorTransform
        } else {
            null;
        }
        val colorTransform = this.colorTransform
		// With no parent composite, the own transform is used directly and the cached composite is
		// dropped.
		if (compositeColorTransform == null) {
            compositeColorTransform = colorTransform;
            this.compositeColorTransform = null;
		} else if (this.colorTransform == null) {
            this.compositeColorTransform = null;
		} else {
            if (this.compositeColorTransform == null) {
                // The composite buffer is created once and reused by later updates.
                this.compositeColorTransform = ColorTransformUtils.create();
            }
            ColorTransformUtils.concat(this.colorTransform!!, compositeColorTransform, this.compositeColorTransform!!); compositeColorTransform = this.compositeColorTransform
        }
        this.isColorTransformInvalid = false
		// With no transform anywhere, the colour slots keep whatever values they already had.
		if (compositeColorTransform == null) return
        setColorTransformSlot(0, compositeColorTransform);
        setColorTransformSlot(1, compositeColorTransform);
        setColorTransformSlot(2, compositeColorTransform);
        setColorTransformSlot(3, compositeColorTransform);
	}
}
