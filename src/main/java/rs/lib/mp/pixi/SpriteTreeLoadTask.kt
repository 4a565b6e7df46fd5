package rs.lib.mp.pixi

/** A sprite tree load: its tree is the task's drawer. */
typealias SpriteTreeLoadTask = SpriteTreeDiskLoadTask

