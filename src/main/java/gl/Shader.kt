package gl

/** The engine's shader program, under the name the water effects use. */
typealias Shader = rs.lib.mp.gl.core.Shader
