package app.landscape2

import rs.core.event.EventSignal
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.MpTextureManager

// The renderer's view size, resize signal and texture manager under the names the landscape reflection reads.
internal val GlRenderStage.viewWidth: Int get() = getViewWidth()

internal val GlRenderStage.viewHeight: Int get() = getViewHeight()

internal val GlRenderStage.resizeEvent: EventSignal get() = getResizeEventSignal()

internal val GlRenderStage.textureManager: MpTextureManager get() = getTextureManager()
