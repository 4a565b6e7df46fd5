/*
 * Draws the stage's display tree with OpenGL ES 2.0. Color quads and textured sprites are gathered
 * into one shared vertex buffer and drawn in a single indexed mesh call per batch. renderFrame
 * clears the screen and walks the visible children depth-first through drawDisplayObject, which
 * appends quads through addQuad or addTexturedQuad, or flushes and lets ShaderDrawable and
 * Renderable objects issue their own GL draws. A batch lasts while texture, blend mode, batch id,
 * premultiplied flag and clip rectangle stay the same; a change, a full buffer or a custom draw
 * calls flush first, so drawing order is kept. Masks are drawn through the stencil buffer, and
 * clip rectangles become scissor boxes.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLU
import numbers.FloatToShort
import logging.Log
import geometry.Color2
import geometry.Point2
import geometry.Rect2
import rs.core.severe
import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.gl.core.Shader
import rs.lib.mp.gl.core.VertexLayout
import kotlin.math.roundToInt

/**
 * Batches display objects (quads/sprites) into a mesh upload per shader/texture.
 * Supports textured sprites, color quads, optional stencil, scissor/mask clipping, and premultiplied alpha.
 */
class BatchRenderer(private val renderer: GlRenderStage) {
    /**
     * Holds the vertex layout set up in init and the shared index buffer; flush uploads vertexData
     * into it once per batch.
     */
    private val mesh = Mesh()
    private var normalShader: Shader? = null
    private var disposed = false
    /**
     * Transformed x,y of every pending vertex, 8 floats per quad; flush copies them into
     * vertexData as raw float bits.
     */
    private val vertices = FloatArray(4 * 2 * MAX_SPRITES)
    /**
     * Packed vertex stream of 40 shorts per quad. Per vertex, shorts 0-3 hold the x and y bits
     * written in flush, and the rest are written when the quad is added.
     */
    private val vertexData = ShortArray(
        // 10 shorts per vertex: position as raw float bits, uv and two packed colors
        (4 * 10 * MAX_SPRITES))
    /**
     * Quads queued since the last flush; it indexes both arrays and is kept below MAX_SPRITES by
     * the flush checks in the add methods.
     */
    private var pendingQuads = 0
    /**
     * Batch state: a new quad joins the pending batch only if its values match these. flush resets
     * texture, clip and premultiplied but keeps blendMode and batchId, so after the first quad
     * blendMode is no longer -1.
     */
    private var texture: MpTexture? = null
    private var premultiplied = false

    private var batchClipRect: Rect2? = null
    private var blendMode = -1
    private var batchId = -1

    /**
     * Draw calls in the current frame. renderFrame copies it to lastDrawCount at the start of the
     * next frame, so getLastDrawCount reports the previous frame.
     */
    private var drawCount = 0
    private var lastDrawCount = 0

    /**
     * Quads added in the current frame; copied to lastQuadCount at the end of renderFrame.
     */
    private var quadCount = 0
    private var lastQuadCount = 0

    // culling
    private var cullEnabled = true


    /**
     * Attribute order must match the 10-short vertex that flush and the add methods write:
     * position, texture coordinates, then two colors.
     */
    init {
        mesh.attributes.add(Pair(2, VertexLayout.positionType()))
        mesh.attributes.add(Pair(2, VertexLayout.texCoordType()))
        mesh.attributes.add(Pair(4, VertexLayout.colorType()))
        mesh.attributes.add(Pair(4, VertexLayout.colorType()))

        mesh.setIndices(createIndices())
    }

    /**
     * Builds the batch shader with preprocessor flags: WITH_DISCARD for mask drawing and PMA for
     * premultiplied textures. The three getters below create each variant on first use and cache
     * it.
     */
    private fun loadShader(pma: Boolean, discard: Boolean): Shader {
        val flags = LinkedHashSet<String>()
        if (discard) flags.add("WITH_DISCARD")
        if (pma) flags.add("PMA")

        return renderer.tweens.createShader(renderer, "shaders/render_batch.glsl", flags)
    }

    private fun getNormalShader(): Shader {
        if (normalShader == null) {
            normalShader = loadShader(false, false)
        }
        return normalShader as Shader
    }

    private fun getPmaShader(): Shader {
        if (pmaShader == null) {
            pmaShader = loadShader(true, false)
        }
        return pmaShader as Shader
    }

    private fun getDiscardShader(): Shader {
        if (discardShader == null) {
            discardShader = loadShader(false, true)
        }
        return discardShader as Shader
    }

    /**
     * Two triangles per quad over its 4 vertices: quad k uses (4k,4k+1,4k+2) and (4k,4k+2,4k+3).
     * With MAX_SPRITES at 2048 the largest index is 8191, which fits in a Short.
     */
    private fun createIndices(): ShortArray {
        val indices = ShortArray(6 * MAX_SPRITES)
        var j = 0
        for (i in 0 until indices.size step 6) {
            indices[i + 0] = (j + 0).toShort()
            indices[i + 1] = (j + 1).toShort()
            indices[i + 2] = (j + 2).toShort()
            indices[i + 3] = (j + 0).toShort()
            indices[i + 4] = (j + 2).toShort()
            indices[i + 5] = (j + 3).toShort()
            j += 4
        }
        return indices
    }

    /**
     * Set while a mask subtree is drawn; flush then picks the discard shader.
     */
    private var maskOwner: DisplayObject? = null

    private var discardShader: Shader? = null
    private var pmaShader: Shader? = null

    /**
     * Draws a ShaderDrawable through its own render call instead of the batch, clipped by a
     * scissor box.
     */
    private fun drawScissored(drawable: ShaderDrawable) {
        // culling
        val hitRect = drawable.hitRect
        if (cullEnabled && hitRect != null && drawable.useCulling) {
            val rect = Rect2(hitRect.x, hitRect.y, hitRect.width, hitRect.height)
            drawable.rectLocalToGlobal(rect, rect)
            // The object is skipped only when its global bounds lie wholly outside the view;
            // bounds touching an edge are still drawn.
            if (rect.x > renderer.getViewWidth() || rect.y > renderer.getViewHeight() || rect.x + rect.width < 0 || rect.y + rect.height < 0) {
                return
            }
        }

        // Pending quads must be drawn first so they stay beneath this object.
        flush()
        val touchRect = renderer.touchDispatcher ?: drawable.worldClipRect ?: error("Required value was null.")
        // A negative side is an empty clip (own clip outside the parent's): nothing is drawn
        if (touchRect.width < 0f || touchRect.height < 0f) return
        // A zero-area clip turns scissoring off rather than hiding the object.
        val hasMask = touchRect.area > 0

        if (hasMask) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            val mat = renderer.projectionMatrix
            // GL's scissor origin is bottom-left, so y is flipped using the view height recovered
            // from the projection's y scale of -2/height. Example: mat[5] = -2/800 gives 800, and
            // a clip at y 100 with height 200 becomes scissor y 500.
            val h = -2.0 / mat[5]
            val viewHeight = h.roundToInt()
            GLES20.glScissor(
                touchRect.x.toInt(),
                viewHeight - touchRect.y.toInt() - touchRect.height.toInt(),
                touchRect.width.toInt(),
                touchRect.height.toInt()
            )
        }

        drawable.render(renderer, renderer.projectionMatrix)

        if (hasMask) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }

        drawCount++
    }

    companion object {
        private const val MAX_SPRITES = 1024 * 2
    }

    /**
     * Each frame clears the color buffer to the stage tint with opaque alpha, draws the visible
     * top-level children in order, then flushes whatever is still pending.
     */
    fun renderFrame() {
        check(!disposed)

        val st = renderer.stage
        quadCount = 0

        val color = st.tintRgb
        GLES20.glClearColor(color[0], color[1], color[2], 1f)

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        lastDrawCount = drawCount
        drawCount = 0

        val children = st.children
        for (i in children.indices) {
            val ob = children[i]
            if (!ob.isWorldVisible) continue
            drawDisplayObject(ob)
        }

        flush()
        // Called only after the final flush, once the whole frame has been submitted.
        renderer.onResumeHook()

        lastQuadCount = quadCount
        quadCount = 0
    }

    /**
     * Draws the pending batch in one mesh call and resets the batch state. With nothing pending it
     * returns without touching GL state.
     */
    fun flush() {
        // check if flush is needed

        if (pendingQuads == 0) return
        if (texture != null) {
            // If the texture has lost its GL object, the queued quads are dropped undrawn and no
            // draw call is counted.
            if (!texture!!.hasGlId()) {
                // texture has no GL object anymore
                pendingQuads = 0
                texture = null
                batchClipRect = null
                return
            }
            texture!!.bind(0)
        }

        drawCount++

        // blending
        GLES20.glEnable(GLES20.GL_BLEND)
        // blendMode 0 is normal alpha blending, and any other value blends additively. When a
        // redraw is requested, alpha is blended separately with ONE, ONE_MINUS_SRC_ALPHA.
        // Otherwise premultiplied batches use ONE as the source factor, since their color already
        // carries alpha.
        if (blendMode == 0) {
            if (renderer.isRedrawRequested()) {
                GLES20.glBlendFuncSeparate(
                    GLES20.GL_SRC_ALPHA,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    GLES20.GL_ONE,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA
                )
            } else {
                GLES20.glBlendFunc(if (premultiplied) GLES20.GL_ONE else GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }
        } else {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
        }

        val clipRect = batchClipRect
        // Uses the same y flip as drawScissored; a null or zero-area clip leaves scissoring off.
        val hasMask = clipRect != null && clipRect.area > 0

        if (clipRect != null && hasMask) {
            val mat = renderer.projectionMatrix
            val h = -2.0 / mat[5]
            val viewHeight = h.roundToInt()

            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)

            GLES20.glScissor(
                clipRect.x.toInt(),
                viewHeight - clipRect.y.toInt() - clipRect.height.toInt(),
                clipRect.width.toInt(),
                clipRect.height.toInt()
            )
        }

        // Mask drawing takes precedence over the premultiplied choice.
        val shader = if (maskOwner != null) getDiscardShader() else if (premultiplied) getPmaShader() else getNormalShader()

        shader.bind()
        shader.setMatrixAt(0, renderer.projectionMatrix, 1)

        // store positions as raw float bits in the vertex data, 4 vertices per quad
        for (i in 0 until pendingQuads * 4) {
            val x = vertices[i * 2 + 0].toRawBits()
            val y = vertices[i * 2 + 1].toRawBits()
            val idx = i * 10
            vertexData[idx + 0] = x.toShort()
            vertexData[idx + 1] = (x ushr 16).toShort()
            vertexData[idx + 2] = y.toShort()
            vertexData[idx + 3] = (y ushr 16).toShort()
        }

        // The counts grow with pendingQuads: six indices per quad, matching createIndices, and
        // forty shorts, which is four vertices of ten.
        mesh.draw(vertexData, null, 4, pendingQuads * 6, pendingQuads * 40)

        if (hasMask) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }

        pendingQuads = 0
        texture = null
        batchClipRect = null
        premultiplied = false
    }

    /**
     * Draws one object and then its subtree: the mask first, then its own quad or shader draw,
     * then a Renderable's draw or a container's children.
     */
    fun drawDisplayObject(dob: DisplayObject) {
        val mask = dob.mask
        if (mask != null) {
            // The mask is written only to the stencil, with color writes off except alpha. The
            // test always passes, and every mask fragment the discard shader keeps increments the
            // stencil.
            flush()
            GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT)
            GLES20.glColorMask(false, false, false, true) // only write to alpha

            GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR)
            GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0)

            GLES20.glEnable(GLES20.GL_STENCIL_TEST)

            getDiscardShader().bind()
            maskOwner = dob

            drawDisplayObject(mask)

            flush()
            maskOwner = null

            GLES20.glColorMask(true, true, true, true)
            // From here on, only pixels with a stencil above 0 (0 < stencil), where the mask drew,
            // pass.
            GLES20.glStencilFunc(GLES20.GL_LESS, 0, -1)

            val error = GLES20.glGetError()
            if (error != 0) {
                val error_str = GLU.gluErrorString(error)
                severe("Error: $error_str")
            }
        }

        if (dob is ColorQuad) {
            addQuad(dob)
        } else if (dob is SubTextureImage) {
            addTexturedQuad(dob)
        } else if (dob is ShaderDrawable) {
            drawScissored(dob)
        }


        // A Renderable's own draw replaces the container walk, so its children are not visited
        // here.
        if (dob is Renderable) {
            drawCustom(dob)
        } else if (dob is DisplayObjectContainer) {
            drawChildren(dob)
        }

        // The masked content's pending quads are drawn while the stencil test is still on.
        if (mask != null) {
            flush()
            GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        }

        if (mask != null) {
            maskOwner = null
            flush()
        }
    }

    /**
     * Queues an untextured color quad. It flushes first when the buffer is full, the blend mode or
     * batch id differs, the batch is premultiplied, or the clip changes.
     */
    private fun addQuad(quad: ColorQuad) {
        // When renderer.touchDispatcher is set, it replaces the object's own clip; drawCustom
        // clears it for Renderables.
        val touchRect = renderer.touchDispatcher ?: quad.worldClipRect
        if (touchRect.width < 0f || touchRect.height < 0f) return

        if(pendingQuads >= MAX_SPRITES || (blendMode != -1 && blendMode != quad.blendMode) || batchId != quad.batchId || premultiplied) {
            flush()
        } else if(batchClipRect != null && !batchClipRect!!.nearlyEquals(touchRect)) {
            flush()
        }

        // Both matrices are 2x3 row-major. The product tmpMatrix·worldTransform is reordered to
        // (a,b,c,d,tx,ty), so x' = a·x + c·y + tx and y' = b·x + d·y + ty. Example: without
        // tmpMatrix, a world transform translating by 10 maps x 5 to 15.
        val m = quad.worldTransform
        var mat = renderer.tmpMatrix

        if(mat != null) {
            mat = floatArrayOf(
                    mat[0] * m[0] + mat[1] * m[3],
                    mat[3] * m[0] + mat[4] * m[3],
                    mat[0] * m[1] + mat[1] * m[4],
                    mat[3] * m[1] + mat[4] * m[4],
                    mat[0] * m[2] + mat[1] * m[5] + mat[2],
                    mat[3] * m[2] + mat[4] * m[5] + mat[5]
            )
        } else {
            mat = floatArrayOf(m[0], m[3], m[1], m[4], m[2], m[5])
        }

        val ma = mat[0]
        val mb = mat[1]
        val mc = mat[2]
        val md = mat[3]
        val mtx = mat[4]
        val mty = mat[5]

        val a = quad.worldAlpha
        val v = quad.positions
        val cd = quad.colors

        // Writes start at offset 6 of each vertex: shorts 6 and 7 are zeroed and the colors go in
        // 8 and 9.
        var l = pendingQuads * 40 + 6
        var stubIdx = pendingQuads * 8

        for(i in 0 until 4) {
            val coords = v.get(i * 2) to v.get(i * 2 + 1)

            val qx = coords.first
            val qy = coords.second

            vertices[stubIdx + 0] = (ma * qx + mc * qy + mtx)
            vertices[stubIdx + 1] = (md * qy + mb * qx + mty)

            vertexData[l + 0] = 0
            vertexData[l + 1] = 0

            // Two channels per short, low byte first, each masked to 0-255. Example: red 1.0 and
            // green 0.5 give 255 | 127 shl 8 = 0x7FFF. Alpha is also scaled by worldAlpha, so 1.0
            // at worldAlpha 0.5 gives 127.
            val color = (255f * cd[i * 4 + 0]).toInt() and 0xff or ((255f * cd[i * 4 + 1]).toInt() and 0xff shl 8)
            vertexData[l + 2] = color.toShort()

            val color2 = (255f * cd[i * 4 + 2]).toInt() and 0xff or ((cd[i * 4 + 3] * a * 255f).toInt() and 0xff shl 8)
            vertexData[l + 3] = color2.toShort()

            l += 10
            stubIdx += 2
        }

        // The batch takes this quad's values for the next comparison.
        blendMode = quad.blendMode
        batchClipRect = touchRect
        batchId = quad.batchId
        pendingQuads++
        quadCount++
    }

    /**
     * Queues one textured sprite. It joins the batch only if the texture (by identity), blend
     * mode, batch id, premultiplied flag and clip all match.
     */
    private fun addTexturedQuad(image: SubTextureImage) {
        if (cullEnabled) {
            // Same off-screen test as drawScissored, using the image's width and height from its
            // origin.
            val tmpRect = Rect2(0f, 0f, image.width, image.height)
            image.rectLocalToGlobal(tmpRect, tmpRect)
            if (tmpRect.x > renderer.getViewWidth() || tmpRect.y > renderer.getViewHeight() || tmpRect.x + tmpRect.width < 0 || tmpRect.y + tmpRect.height < 0) {
                return
            }
        }

        val bitmapInfo = image.subTextureOrNull ?: error("Required value was null.")
        val frame = bitmapInfo.frame

        val batchId1 = image.batchId

        val touchRect = renderer.touchDispatcher ?: image.worldClipRect ?: error("Required value was null.")
        if (touchRect.width < 0f || touchRect.height < 0f) return

        val texture1 = bitmapInfo.texture

        val blendMode1 = image.blendMode
        val premultiplied1 = image.isPremultipliedAlpha

        if (pendingQuads >= MAX_SPRITES ||
                texture != null && texture !== texture1 ||
                blendMode != -1 && blendMode != blendMode1 ||
                batchId != batchId1 ||
                premultiplied != premultiplied1 ||
                batchClipRect != null && !batchClipRect!!.nearlyEquals(touchRect)
        ) {
            flush()
        }
        val quad = image.getVertices()
        // Custom vertices, when given, replace the frame rectangle. The default corners run
        // top-left, top-right, bottom-right, bottom-left.
        val corners = if (quad != null) {
            arrayOf(
                    Point2(quad[0], quad[1]),
                    Point2(quad[2], quad[3]),
                    Point2(quad[4], quad[5]),
                    Point2(quad[6], quad[7])
            )
        } else {
            arrayOf(
                    Point2(0f, 0f),
                    Point2(frame.width, 0f),
                    Point2(frame.width, frame.height),
                    Point2(0f, frame.height)
            )
        }
        val texWidth = texture1.width
        val w = 1f / texWidth
        val texHeight = texture1.height
        val h = 1f / texHeight
        // Normalized frame rectangle as (u0, v0, u1, v1). Example: frame x 64 and width 64 on a
        // 256-wide texture give u0 0.25 and u1 0.5.
        val cuv = Color2(
                frame.x * w, frame.y * h,
                (frame.x + frame.width) * w, (frame.y + frame.height) * h
        )

        // flip v coordinates of textures that are not flipped yet
        if (!texture1.isFlippedY) {
            cuv.values[1] = 1f - cuv.values[1]
            cuv.values[3] = 1f - cuv.values[3]
        }

        val uv2s = shortArrayOf(
                FloatToShort.fromFloat(cuv.values[0]),
                FloatToShort.fromFloat(cuv.values[1]),
                FloatToShort.fromFloat(cuv.values[2]),
                FloatToShort.fromFloat(cuv.values[3])
        )

        // calculate vertices
        val m = image.worldTransform

        // Only the linear part is divided by the texture's scale factor, so with factor 2 a
        // 100-unit frame spans 50 units while the translation is unchanged.
        val frame_scale = texture1.scaleFactor

        var mat = renderer.tmpMatrix

        if (mat != null) {
            mat = floatArrayOf(
                    (mat[0] * m[0] + mat[1] * m[3]) / frame_scale,
                    (mat[3] * m[0] + mat[4] * m[3]) / frame_scale,
                    (mat[0] * m[1] + mat[1] * m[4]) / frame_scale,
                    (mat[3] * m[1] + mat[4] * m[4]) / frame_scale,
                    mat[0] * m[2] + mat[1] * m[5] + mat[2],
                    mat[3] * m[2] + mat[4] * m[5] + mat[5]
            )
        } else {
            mat = floatArrayOf(m[0] / frame_scale, m[3] / frame_scale, m[1] / frame_scale, m[4] / frame_scale, m[2], m[5])
        }
        val ma = mat!![0]
        val mb = mat[1]
        val mc = mat[2]
        val md = mat[3]
        val mtx = mat[4]
        val mty = mat[5]

        // Textured data starts at offset 4 of each vertex: uv, then color multipliers, then color
        // offsets.
        var l = pendingQuads * 40 + 4
        var stubIdx = pendingQuads * 8
        if(pendingQuads > 50000 || l > 100000) {
            Log.putInt("vIndex", l)
            Log.putInt("quadCount", pendingQuads)
            Log.putString("sprite.name", image.name)
            Log.putString("sprite", image.toString())
            val parent = image.parent ?: error("Required value was null.")
            Log.putString("parent.name", parent.name)
            Log.putString("parent", image.parent.toString())
            error("Too much to render")
        }

        val colors = image.getColorMultipliers()
        val alphas = image.getColorOffsets()

        // The multiplier alpha is scaled by worldAlpha and renderer.zoom; the offsets are not.
        // Example: alpha 1, worldAlpha 0.5 and zoom 1 give 127.
        val a_factor = image.worldAlpha * renderer.zoom

        // uv component indices for each of the 4 vertices
        val ilist = intArrayOf(0, 1, 2, 1, 2, 3, 0, 3)
        for (i in 0..3) {
            // pos and uv
            vertices[stubIdx + 0] = ma * corners[i].values[0] + mc * corners[i].values[1] + mtx
            vertices[stubIdx + 1] = md * corners[i].values[1] + mb * corners[i].values[0] + mty

            stubIdx += 2

            vertexData[l + 0] = uv2s[ilist[i * 2 + 0]]
            vertexData[l + 1] = uv2s[ilist[i * 2 + 1]]

            // color
            vertexData[l + 2] = ((255f * colors[i * 4 + 0]).toInt() and 0xff or ((255f * colors[i * 4 + 1]).toInt() and 0xff shl 8)).toShort()
            vertexData[l + 3] = ((255f * colors[i * 4 + 2]).toInt() and 0xff or ((colors[i * 4 + 3] * a_factor * 255f).toInt() and 0xff shl 8)).toShort()
            vertexData[l + 4] = ((255f * alphas[i * 4 + 0]).toInt() and 0xff or ((255f * alphas[i * 4 + 1]).toInt() and 0xff shl 8)).toShort()
            vertexData[l + 5] = ((255f * alphas[i * 4 + 2]).toInt() and 0xff or ((255f * alphas[i * 4 + 3]).toInt() and 0xff shl 8)).toShort()

            l += 10
        }

        texture = texture1
        blendMode = blendMode1
        batchId = batchId1
        batchClipRect = touchRect
        premultiplied = premultiplied1

        pendingQuads++
        quadCount++
    }

    /**
     * Runs a Renderable's own GL draw after flushing. tmpMatrix and touchDispatcher are cleared
     * during the draw so the parent's values do not apply inside it, and are restored afterwards.
     */
    private fun drawCustom(renderable: Renderable) {
        flush()
        val f = renderer
        val tm = f.tmpMatrix
        val td = f.touchDispatcher
        f.tmpMatrix = null
        f.touchDispatcher = null
        renderable.draw(f)
        f.tmpMatrix = tm
        f.touchDispatcher = td

        drawCount++
    }

    private fun drawChildren(container: DisplayObjectContainer) {
        val children = container.children
        for (i in children.indices) {
            val child = children[i]
            if (!child.isWorldVisible) continue
            drawDisplayObject(child)
        }
    }

    /**
     * After this call, renderFrame fails its disposed check.
     */
    fun dispose() {
        mesh.dispose()
        disposed = true
    }

    fun isDisposed(): Boolean = disposed

    fun getLastDrawCount(): Int = lastDrawCount

    fun getLastQuadCount(): Int = lastQuadCount
}
