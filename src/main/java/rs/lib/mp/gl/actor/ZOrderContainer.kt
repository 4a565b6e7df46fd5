package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Container whose [Actor] children keep themselves in z order (see [Actor.updateZOrder]).
 */
open class ZOrderContainer : DisplayObjectContainer()
