package rs.lib.mp.gl.core

import android.opengl.GLES20
import gl.Gl

/**
 * A shader program loaded from a .glsl asset with a set of macros. It keeps the uniform values set
 * on it (by name or by location) and passes them to GL when there is a GL context.
 */
class Shader(val path: String, val macros: Set<String>) {
    /** The GL program id; 0 while no program is built (always so without a GL context). */
    var program = 0

    var isDisposed = false
        private set

    /** Uniform values last set, by name or by location ("#0", "#1", ...). */
    val uniforms = HashMap<String, FloatArray>()

    fun bind() {
        if (!Gl.isHeadless && program != 0) GLES20.glUseProgram(program)
    }

    /** Sets count 4x4 matrices at the uniform location. */
    fun setMatrixAt(location: Int, matrix: FloatArray, count: Int) {
        uniforms["#$location"] = matrix.copyOf()
        if (!Gl.isHeadless && program != 0) GLES20.glUniformMatrix4fv(location, count, false, matrix, 0)
    }

    fun setMatrix(name: String, matrix: FloatArray, count: Int) {
        uniforms[name] = matrix.copyOf()
        if (!Gl.isHeadless && program != 0) GLES20.glUniformMatrix4fv(location(name), count, false, matrix, 0)
    }

    /** Sets count vec4 values at the uniform location. */
    fun setVec4At(location: Int, value: FloatArray, count: Int) {
        uniforms["#$location"] = value.copyOf()
        if (!Gl.isHeadless && program != 0) GLES20.glUniform4fv(location, count, value, 0)
    }

    fun setVec4(name: String, value: FloatArray, count: Int) {
        uniforms[name] = value.copyOf()
        if (!Gl.isHeadless && program != 0) GLES20.glUniform4fv(location(name), count, value, 0)
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        if (!Gl.isHeadless && program != 0) GLES20.glDeleteProgram(program)
        program = 0
    }

    private fun location(name: String): Int = GLES20.glGetUniformLocation(program, name)

    /** The macros the program is built with; [applyMacros] replaces them. */
    var activeMacros: Set<String> = macros
        private set

    /** Takes new macros: a built program is dropped, to be built again with them. */
    fun applyMacros(macros: Set<String>) {
        if (macros == activeMacros) return
        activeMacros = macros
        if (!Gl.isHeadless && program != 0) GLES20.glDeleteProgram(program)
        program = 0
    }

    /** Makes the program current, before its uniforms are set and it draws. */
    fun begin() = bind()

    fun setFloat(name: String, value: Float) {
        uniforms[name] = floatArrayOf(value)
        if (!Gl.isHeadless && program != 0) GLES20.glUniform1f(location(name), value)
    }

    fun setInt(name: String, value: Int) {
        uniforms[name] = floatArrayOf(value.toFloat())
        if (!Gl.isHeadless && program != 0) GLES20.glUniform1i(location(name), value)
    }

    /** Sets count vec4 values. */
    fun setFloatArray(name: String, value: FloatArray, count: Int) = setVec4(name, value, count)

    /** Sets count vec2 values. */
    fun setFloat2Array(name: String, value: FloatArray, count: Int) {
        uniforms[name] = value.copyOf()
        if (!Gl.isHeadless && program != 0) GLES20.glUniform2fv(location(name), count, value, 0)
    }
}
