package rs.lib.mp.pixi

/** A render stage, under the name some files use. */
typealias Stage = RenderStage
