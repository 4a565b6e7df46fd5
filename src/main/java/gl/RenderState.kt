package gl

import rs.core.severe
import rs.lib.mp.gl.core.Shader
import rs.lib.mp.pixi.GlRenderStage

/**
 * A renderer's shaders: one Shader per asset path and macro set, shared by its users and counted,
 * so the last release disposes it.
 */
class RenderState {
    private val shaders = HashMap<String, Shader>()
    private val users = HashMap<Shader, Int>()

    fun createShader(renderer: GlRenderStage, path: String, macros: Set<String> = emptySet()): Shader {
        val key = path + "|" + macros.sorted().joinToString(",")
        val shader = shaders.getOrPut(key) { Shader(path, macros) }
        users[shader] = (users[shader] ?: 0) + 1
        return shader
    }

    /** Drops one use of the shader; the last one, or force, disposes it. */
    fun release(shader: Shader?, force: Boolean) {
        if (shader == null) return
        val count = users[shader]
        if (count == null) {
            severe("RenderState.release() unknown shader ${shader.path}")
            return
        }
        if (count > 1 && !force) {
            users[shader] = count - 1
            return
        }
        users.remove(shader)
        shaders.values.remove(shader)
        shader.dispose()
    }

    fun dispose() {
        for (shader in users.keys) shader.dispose()
        users.clear()
        shaders.clear()
    }

    /** Gives back one use of the shader (see [release]). */
    fun useShader(shader: Shader?) = release(shader, false)
}
