package yo.lib.gl.ui.app

import rs.core.event.EventSignal
import rs.lib.mp.pixi.GlRenderStage

// The renderer's counters and frame signal under the names the GL view's monitor reads.
internal val GlRenderStage.fps: Int get() = getFps()

internal val GlRenderStage.drawCount: Int get() = getDrawCallCount()

internal val GlRenderStage.quadCount: Int get() = getBatchCapacity()

/** Texture memory, MB. */
internal val GlRenderStage.textureMemory: Double get() = getTextureMemoryMb()

/** Dispatched after each frame is drawn. */
internal val GlRenderStage.frameListeners: EventSignal get() = getPostRenderEventSignal()
