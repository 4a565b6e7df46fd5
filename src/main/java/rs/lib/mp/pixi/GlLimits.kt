package rs.lib.mp.pixi

import gl.Gl

/** Limits of the GL implementation, read once from GL (defaults when there is no GL context). */
object GlLimits {
    /** GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT */
    private const val MAX_ANISOTROPY = 0x84FF

    private val maxTextureSizeValue by lazy { Gl.getInteger(android.opengl.GLES20.GL_MAX_TEXTURE_SIZE, 4096) }
    private val maxAnisotropyValue by lazy { Gl.getInteger(MAX_ANISOTROPY, 0) }

    fun maxTextureSize(): Int = maxTextureSizeValue

    /** 0 when anisotropic filtering is not supported. */
    fun maxAnisotropy(): Int = maxAnisotropyValue
}
